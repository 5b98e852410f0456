// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// The query on one model's table. Clauses are joined in the order given (a second where, and an
// and, with AND; an or with OR) and keep SQL's precedence. Arguments are bound as parameters:
// a Model as its row id, a boolean as 0/1, a date as the text it is stored as.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final TableInfo info;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String orderBy;
    private Integer limit;
    private Integer offset;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
        this.info = new TableInfo(type);
    }

    public From where(String clause, Object... args) {
        return clause(where.length() == 0 ? "" : " AND ", clause, args);
    }

    public From and(String clause, Object... args) {
        return clause(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return clause(" OR ", clause, args);
    }

    private From clause(String join, String clause, Object[] clauseArgs) {
        where.append(join).append(clause);
        for (Object arg : clauseArgs) {
            args.add(TableInfo.toSqlValue(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The matching models; for a Delete, deletes the matching rows and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (delete) {
            List<Long> ids = new ArrayList<>();
            Cursor cursor = query("SELECT " + quote(info.getIdName()) + tail(false, null));
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            ActiveAndroid.getDatabase().execSQL("DELETE" + tail(false, null), args.toArray());
            Model.forget(type, ids);
            return Collections.emptyList();
        }
        return (List<T>) read(limit);
    }

    /** The first matching model, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> models = read(limit != null ? limit : 1);
        return models.isEmpty() ? null : (T) models.get(0);
    }

    public int count() {
        Cursor cursor = query("SELECT COUNT(*)" + tail(false, null));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<? extends Model> read(Integer rows) {
        Cursor cursor = query("SELECT *" + tail(true, rows));
        try {
            return Model.fromCursor(type, cursor);
        } finally {
            cursor.close();
        }
    }

    /** FROM and WHERE; with ordered, also ORDER BY, LIMIT rows and OFFSET. */
    private String tail(boolean ordered, Integer rows) {
        StringBuilder sql = new StringBuilder(" FROM ").append(quote(info.getTableName()));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (ordered && orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (ordered && (rows != null || offset != null)) {
            sql.append(" LIMIT ").append(rows != null ? rows : -1);
            if (offset != null) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }

    private Cursor query(String sql) {
        final Object[] values = args.toArray();
        return ActiveAndroid.getDatabase().rawQueryWithFactory(
                (SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) -> {
                    for (int i = 0; i < values.length; i++) {
                        DatabaseUtils.bindObjectToProgram(query, i + 1, values[i]);
                    }
                    return new SQLiteCursor(driver, table, query);
                }, sql, null, null);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
