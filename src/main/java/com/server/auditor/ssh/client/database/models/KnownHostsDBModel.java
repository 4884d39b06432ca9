package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;

/**
 * A row of the known_hosts table: a host's public key the user accepted.
 */
public class KnownHostsDBModel extends SyncModel {

    public KnownHostsDBModel(ContentValues values) {
        super(values);
    }

    /**
     * 0 while the server has no record of it.
     */
    public long getIdOnServer() {
        Long id = values.getAsLong(ID_ON_SERVER);
        return id == null ? 0 : id;
    }

    public String getHostname() {
        return values.getAsString("hostname");
    }

    public String getPublicKey() {
        return values.getAsString("public_key");
    }

    public String getMarker() {
        return values.getAsString("marker");
    }

    public String getComment() {
        return values.getAsString("comment");
    }
}
