package com.server.auditor.ssh.client.models;

import android.content.ContentValues;

/**
 * A stored row: its values under their column names, with the columns that every synced table
 * has (the local id, the sync status and the update time).
 */
public abstract class SyncModel {

    public static final String ID = "_id";
    public static final String ID_ON_SERVER = "id_on_server";
    public static final String STATUS = "status";
    public static final String UPDATED_AT = "updated_at";

    protected final ContentValues values;

    protected SyncModel(ContentValues values) {
        this.values = values == null ? new ContentValues() : values;
    }

    public long getIdInDatabase() {
        Long id = values.getAsLong(ID);
        return id == null ? 0 : id;
    }

    public void setIdInDatabase(long id) {
        values.put(ID, id);
    }

    /**
     * 1 marks a row changed since the last sync, 2 one deleted locally but still known to the
     * server.
     */
    public void setStatus(int status) {
        values.put(STATUS, status);
    }

    public String getUpdatedAtTime() {
        return values.getAsString(UPDATED_AT);
    }

    public ContentValues toContentValues() {
        return values;
    }
}
