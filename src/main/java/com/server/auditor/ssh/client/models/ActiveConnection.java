package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * A connection as one open session holds it: its id is the session's, and it remembers the
 * stored host it came from.
 */
public class ActiveConnection extends Connection {

    private final Long hostId;

    public ActiveConnection(Connection connection) {
        super(connection);
        hostId = connection.getHostId();
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Long getHostId() {
        return hostId;
    }

    @Override
    public ActiveConnection cloneConnection() {
        return new ActiveConnection(this);
    }
}
