package com.server.auditor.ssh.client.sessions.events;

import com.valmenex.terminal.sessions.common.types.SessionType;

/**
 * A session of the given kind, under the given id, has ended.
 */
public class SessionDisconnectedEvent {

    public final SessionType sessionType;
    public final int connectionId;

    public SessionDisconnectedEvent(SessionType sessionType, int connectionId) {
        this.sessionType = sessionType;
        this.connectionId = connectionId;
    }
}
