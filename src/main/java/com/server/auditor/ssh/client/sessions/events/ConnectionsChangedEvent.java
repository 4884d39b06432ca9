package com.server.auditor.ssh.client.sessions.events;

/**
 * The open connections changed.
 */
public class ConnectionsChangedEvent {
}
