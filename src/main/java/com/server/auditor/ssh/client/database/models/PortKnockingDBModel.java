package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A port knocking sequence, such as "7000:TCP, 8000:udp", under its title.
 */
public class PortKnockingDBModel extends SyncModel implements SyncableItem {

    public PortKnockingDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getExpression() {
        return values.getAsString("expression");
    }
}
