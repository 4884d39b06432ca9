package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of the port_forwarding table: a local (L), remote (R) or dynamic (D) rule of a host.
 */
public class RuleDBModel extends SyncModel implements SyncableItem, IPFRule {

    public RuleDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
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
