package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the proxy table: its type is http, socks4 or socks.
 */
public class ProxyDBModel extends SyncableDBModel {

    public ProxyDBModel(ContentValues values) {
        super(values);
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
