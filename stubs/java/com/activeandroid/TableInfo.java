// Stand-in for the ActiveAndroid library (com.activeandroid), written from the app's calls.
// The table of a model class: its name, its id column and its @Column fields, and how values are
// stored: Model references as the row id, booleans as 0/1, dates as text.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TableInfo {
    private static final String DAY = "yyyy-MM-dd";
    private static final String DAY_TIME = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String tableName;
    private final String idName;
    /** The @Column fields, except the one named like the id column (it holds the row id). */
    final List<Field> fields = new ArrayList<>();
    Field idField;

    public TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table.name();
        idName = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (column.name().equals(idName)) {
                    idField = field;
                } else {
                    fields.add(field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", ").append(quote(columnName(field))).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** The row id of a model: the value of its id column field when set, else the id it was saved or loaded with. */
    Long idOf(Model model) {
        try {
            Object value = idField == null ? null : idField.get(model);
            return value != null ? Long.valueOf(((Number) value).longValue()) : model.getId();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as stored in a column or bound to a query argument; used by the query package. */
    public static Object toSqlValue(Object value) {
        if (value instanceof Model) {
            return new TableInfo(((Model) value).getClass()).idOf((Model) value);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        return value;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss.SSS" in local time, or just "yyyy-MM-dd" at midnight, so that stored
     * dates sort in time order and a day compares equal to the 'yyyy-MM-dd' strings queries pass.
     */
    static String formatDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
        return new SimpleDateFormat(midnight ? DAY : DAY_TIME, Locale.US).format(date);
    }

    static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > DAY.length() ? DAY_TIME : DAY, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalStateException("Stored date not readable: " + text, e);
        }
    }

    /** Sets every @Column field of the model that the cursor's current row has a column for. */
    void readRow(Model model, Cursor cursor) throws IllegalAccessException {
        List<Field> all = new ArrayList<>(fields);
        if (idField != null) {
            all.add(idField);
        }
        for (Field field : all) {
            int index = cursor.getColumnIndex(columnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(model, null);
                }
            } else {
                field.set(model, readValue(type, cursor, index));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object readValue(Class<?> type, Cursor cursor, int index) {
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return parseDate(cursor.getString(index));
        } else if (type == Calendar.class) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parseDate(cursor.getString(index)));
            return calendar;
        } else if (Model.class.isAssignableFrom(type)) {
            return Model.load((Class<? extends Model>) type, cursor.getLong(index));
        }
        throw new IllegalArgumentException("Column type not supported: " + type);
    }
}
