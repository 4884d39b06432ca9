package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the groups table; its ssh and telnet configs are what its hosts lack.
 */
public class GroupDBModel extends SyncableDBModel {

    public GroupDBModel(ContentValues values) {
        super(values);
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public Long getSshConfigId() {
        return values.getAsLong("ssh_config_id");
    }

    public Long getTelnetConfigId() {
        return values.getAsLong("telnet_config_id");
    }
}
