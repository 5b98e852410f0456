// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// Marks a model class: the table it is stored in and the name of its row id column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    String id();
}
