package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;

/**
 * A tag the hosts are marked with.
 */
public class TagDBModel extends SyncModel {

    public TagDBModel(ContentValues values) {
        super(values);
    }

    /**
     * 0 while the server has no record of it.
     */
    public long getIdOnServer() {
        Long id = values.getAsLong(ID_ON_SERVER);
        return id == null ? 0 : id;
    }

    public String getTitle() {
        return values.getAsString("title");
    }
}
