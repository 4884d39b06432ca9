package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

/**
 * A host as the user sees it: a stored one has its row id, an ad-hoc one id 0.
 */
public class Host extends Connection {

    private GroupDBModel group;

    public Host(String host, String title, ConnectionProperties properties) {
        super(host, title, properties);
    }

    /**
     * A stored host; its type follows the settings it has, ssh and telnet both making
     * both_ssh_telnet.
     */
    public Host(long id, String host, String title, ConnectionProperties first,
                ConnectionProperties second, GroupDBModel group) {
        super(host, title, first);
        this.id = id;
        this.group = group;
        if (second != null) {
            setConfig(ConnectionType.telnet, second);
            setType(ConnectionType.both_ssh_telnet);
        }
    }

    private Host(Host other) {
        super(other);
        group = other.group;
    }

    @Override
    public Long getHostId() {
        return id > 0 ? id : null;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    public HostType getHostType() {
        return getType() == ConnectionType.local ? HostType.local : HostType.remote;
    }

    @Override
    public Host cloneConnection() {
        return new Host(this);
    }
}
