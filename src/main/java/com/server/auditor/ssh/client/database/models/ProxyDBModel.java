package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A row of the proxy table: its type is http, socks4 or socks.
 */
public class ProxyDBModel extends SyncModel implements SyncableItem {

    public ProxyDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
    }

    public String getType() {
        return values.getAsString("type");
    }

    public String getHost() {
        return values.getAsString("host");
    }

    public Integer getPort() {
        return values.getAsInteger("port");
    }

    public Long getIdentityId() {
        return values.getAsLong("identity_id");
    }
}
