package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A port knocking sequence, such as "7000:TCP, 8000:udp", under its title.
 */
public class PortKnockingDBModel extends SyncableDBModel {

    public PortKnockingDBModel(ContentValues values) {
        super(values);
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getExpression() {
        return values.getAsString("expression");
    }
}
