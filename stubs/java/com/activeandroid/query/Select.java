// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// new Select().from(Model.class)... reads rows as models.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
