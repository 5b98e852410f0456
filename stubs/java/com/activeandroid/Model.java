// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// Base class of the stored models: save, delete, load by id. While the process lives there is one
// instance per (class, id): loading a row that was loaded or saved before gives the same object,
// with its fields read again from the row.
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private static final Map<Class<?>, Map<Long, Model>> INSTANCES = new HashMap<>();

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Updates the row with this model's id, or inserts one (with that id when known). Returns the id. */
    public Long save() {
        TableInfo info = new TableInfo(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Long id = info.idOf(this);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        try {
            for (Field field : info.fields) {
                columns.add(TableInfo.quote(TableInfo.columnName(field)));
                values.add(TableInfo.toSqlValue(field.get(this)));
            }
            String table = TableInfo.quote(info.getTableName());
            String idColumn = TableInfo.quote(info.getIdName());
            long updated = 0;
            if (id != null) {
                values.add(id);
                updated = run(db, "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE "
                        + idColumn + " = ?", values, false);
                columns.add(idColumn);
            }
            if (updated == 0) {
                String marks = String.join(", ", Collections.nCopies(values.size(), "?"));
                id = run(db, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + marks + ")", values, true);
            }
            if (info.idField != null && info.idField.get(this) == null) {
                info.idField.set(this, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        synchronized (INSTANCES) {
            Map<Long, Model> instances = instancesOf(getClass());
            if (mId != null && instances.get(mId) == this) {
                instances.remove(mId);
            }
            instances.put(id, this);
        }
        mId = id;
        return id;
    }

    private static long run(SQLiteDatabase db, String sql, List<Object> args, boolean insert) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args.get(i));
            }
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public void delete() {
        TableInfo info = new TableInfo(getClass());
        Long id = info.idOf(this);
        if (id == null) {
            return;
        }
        ActiveAndroid.getDatabase().delete(TableInfo.quote(info.getTableName()),
                TableInfo.quote(info.getIdName()) + " = ?", new String[]{id.toString()});
        forget(getClass(), Collections.singletonList(id));
    }

    /** The model with this row id, or null when there is none. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type)
                .where(TableInfo.quote(new TableInfo(type).getIdName()) + " = ?", id)
                .executeSingle();
    }

    /** Reads every row of the cursor as a model of the type; used by the query package. */
    public static <T extends Model> List<T> fromCursor(Class<T> type, Cursor cursor) {
        TableInfo info = new TableInfo(type);
        int idIndex = cursor.getColumnIndexOrThrow(info.getIdName());
        List<T> models = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                T model;
                synchronized (INSTANCES) {
                    Map<Long, Model> instances = instancesOf(type);
                    model = type.cast(instances.get(id));
                    if (model == null) {
                        model = type.getDeclaredConstructor().newInstance();
                        instances.put(id, model);
                    }
                }
                ((Model) model).mId = id;
                info.readRow(model, cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return models;
    }

    /** Drops the kept instances of deleted rows; used by the query package. */
    public static void forget(Class<?> type, List<Long> ids) {
        synchronized (INSTANCES) {
            instancesOf(type).keySet().removeAll(ids);
        }
    }

    static void forgetAll() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    private static Map<Long, Model> instancesOf(Class<?> type) {
        Map<Long, Model> instances = INSTANCES.get(type);
        if (instances == null) {
            instances = new HashMap<>();
            INSTANCES.put(type, instances);
        }
        return instances;
    }
}
