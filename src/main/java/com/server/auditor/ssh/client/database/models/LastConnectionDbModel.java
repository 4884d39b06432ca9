package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the history table, or of its cache: a connection made, with when and what it ran first.
 */
public class LastConnectionDbModel extends SyncableDBModel {

    public LastConnectionDbModel(ContentValues values) {
        super(values);
    }

    /**
     * The local row id, which the history is sent under.
     */
    public long getId() {
        return getIdInDatabase();
    }

    public Long getHostId() {
        return values.getAsLong("host_id");
    }

    public String getCreatedAt() {
        return values.getAsString("created_at");
    }

    public String getStartupCommand() {
        return values.getAsString("startup_command");
    }
}
