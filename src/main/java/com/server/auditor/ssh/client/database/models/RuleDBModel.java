/*
 * Exposes a port forwarding row's columns to the forwarding code as an IPFRule; each getter reads
 * its column from the row values and gives null when the column is absent.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of the port_forwarding table: a local (L), remote (R) or dynamic (D) rule of a host.
 */
public class RuleDBModel extends SyncableDBModel implements IPFRule {

    public RuleDBModel(ContentValues values) {
        super(values);
    }

    public String getType() {
        return values.getAsString("type");
    }

    public Long getHostId() {
        return values.getAsLong("host_id");
    }

    public String getBoundAddress() {
        return values.getAsString("bound_address");
    }

    /**
     * Ports come back as Integer, null rather than 0 when the column is missing or cannot be read
     * as a number.
     */
    public Integer getLocalPort() {
        return values.getAsInteger("local_port");
    }

    public String getHost() {
        return values.getAsString("host");
    }

    public Integer getRemotePort() {
        return values.getAsInteger("remote_port");
    }

    public String getLabel() {
        return values.getAsString("label");
    }
}
