// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// Opens the app's SQLite database, named and versioned by the manifest's <meta-data> AA_DB_NAME
// and AA_DB_VERSION. When the database is created it makes a table for each model class listed
// in AA_MODELS (comma-separated class names) and then runs the asset seed.sql, whose statements
// each end with ';' at the end of a line.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle meta;
        try {
            meta = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final List<Class<? extends Model>> models = new ArrayList<>();
        try {
            // Here AA_MODELS must name the model classes; ActiveAndroid, when that entry is
            // absent, scans the app's classes for Model subclasses instead.
            for (String name : meta.getString("AA_MODELS").split(",")) {
                models.add(Class.forName(name.trim(), true, app.getClassLoader()).asSubclass(Model.class));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (helper != null) {
            helper.close();
        }
        Model.forgetAll();
        helper = new SQLiteOpenHelper(app, meta.getString("AA_DB_NAME"), null, meta.getInt("AA_DB_VERSION")) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, models);
                runSeed(app, db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Unlike ActiveAndroid, which on upgrade runs the asset migration scripts numbered
                // between the old and new version, this stub only creates the tables that do not
                // yet exist.
                createTables(db, models);
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    private static void createTables(SQLiteDatabase db, List<Class<? extends Model>> models) {
        for (Class<? extends Model> model : models) {
            db.execSQL(new TableInfo(model).createTableSql());
        }
    }

    private static void runSeed(Context context, SQLiteDatabase db) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getAssets().open("seed.sql"), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.sql could not be read", e);
        }
    }
}
