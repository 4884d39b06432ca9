package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A row the sync adapters write, whose server id is null until it is read from the row.
 */
public abstract class SyncableDBModel extends SyncModel implements SyncableItem {

    protected SyncableDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
    }
}
