// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// new Delete().from(Model.class)[.where(...)].execute() deletes the matching rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
