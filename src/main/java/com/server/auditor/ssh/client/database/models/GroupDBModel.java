package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A row of the groups table; its ssh and telnet configs are what its hosts lack.
 */
public class GroupDBModel extends SyncModel implements SyncableItem {

    public GroupDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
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
