/*
 * Gives each table a generic adapter. Rows are read through a cursor into ContentValues, keeping
 * each column's stored type, and the factory passed in turns those values into the table's model.
 * Writes go the other way, through the model's toContentValues with the local id stripped, so
 * SQLite assigns or keeps the id itself. Subclasses add queries that follow ids into other tables
 * through getRow.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.models.SyncModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Reads and writes one table's rows as models. Status 2 marks a row deleted locally whose
 * deletion the server has not been told of yet.
 */
public abstract class DbAdapterAbstract<T extends SyncModel> {

    protected final SQLiteDatabase database;
    protected final String table;
    /**
     * Builds a model from one row's values; the concrete adapters pass a model constructor such as
     * HostDBModel::new.
     */
    private final Function<ContentValues, T> factory;

    protected DbAdapterAbstract(SQLiteDatabase database, String table, Function<ContentValues, T> factory) {
        this.database = database;
        this.table = table;
        this.factory = factory;
    }

    /**
     * Returns the new row's id; the model keeps its own.
     */
    public Long add(T item) {
        // Copying first leaves the model's own values untouched when the id is removed.
        ContentValues values = new ContentValues(item.toContentValues());
        // Without an id, the AUTOINCREMENT key picks the new row's id. SQLiteDatabase.insert
        // returns -1 when the insert fails.
        values.remove(SyncModel.ID);
        return database.insert(table, null, values);
    }

    public int editByLocalId(long id, T item) {
        return editByLocalId(id, item.toContentValues());
    }

    public int editByLocalId(long id, ContentValues contentValues) {
        ContentValues values = new ContentValues(contentValues);
        values.remove(SyncModel.ID);
        // Returns the number of rows changed, which is 0 when no row has that id.
        return database.update(table, values, SyncModel.ID + " = ?", new String[]{String.valueOf(id)});
    }

    public T getItemByLocalId(long id) {
        // Goes through getItemList, so the id is bound as text: 7 becomes "7".
        List<T> items = getItemList(SyncModel.ID + " = ?", id);
        return items.isEmpty() ? null : items.get(0);
    }

    public T getItemByRemoteId(Long id) {
        // With -1, the default for rows the server has no record of, this returns the unsynced row
        // with the lowest local id.
        List<T> items = getItemList(SyncModel.ID_ON_SERVER + " = ?", id);
        return items.isEmpty() ? null : items.get(0);
    }

    public void removeItemByLocalId(long id) {
        database.delete(table, SyncModel.ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void removeItemByRemoteId(Long id) {
        // -1 matches every row the server has no record of, so that call deletes all of them.
        database.delete(table, SyncModel.ID_ON_SERVER + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A null clause removes every row.
     */
    public int remove(String whereClause) {
        return database.delete(table, whereClause, null);
    }

    /**
     * A null clause lists every row.
     */
    public List<T> getItemList(String whereClause, Object... whereArgs) {
        // Each argument becomes its String.valueOf text, so the status 2 binds as "2", and
        // SQLite's column affinity compares it as a number against integer columns.
        String[] args = new String[whereArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(whereArgs[i]);
        }
        List<T> items = new ArrayList<>();
        // Ordering by local id is what makes the single-item lookups above return the oldest
        // match.
        try (Cursor cursor = database.query(table, null, whereClause, args, null, null, SyncModel.ID)) {
            while (cursor.moveToNext()) {
                items.add(factory.apply(toValues(cursor)));
            }
        }
        return items;
    }

    public List<T> getItemListWhichNotDeleted() {
        // Keeps rows with status 0 (the column default) or NULL; only status 2 is left out.
        return getItemList(SyncModel.STATUS + " IS NULL OR " + SyncModel.STATUS + " != ?", 2);
    }

    /**
     * The row under id in another table, with each value in its stored type; null when there is
     * none.
     */
    protected ContentValues getRow(String otherTable, Long id) {
        // Lets callers pass a nullable foreign key, such as a host with no ssh_config_id, without
        // checking it first.
        if (id == null) {
            return null;
        }
        try (Cursor cursor = database.query(otherTable, null, SyncModel.ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Reads only the first matching row.
            return cursor.moveToFirst() ? toValues(cursor) : null;
        }
    }

    private static ContentValues toValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            // Integers stay Long, so getAsLong and getAsInteger work on them; any other non-null
            // type, such as the TEXT columns, is read with getString.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                // Kept as an explicit null, so getAsLong returns null for an unset foreign key and
                // the lookups above treat it as "none".
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                default:
                    values.put(column, cursor.getString(i));
                    break;
            }
        }
        return values;
    }
}
