package com.server.auditor.ssh.client.fragments.events;

/**
 * A host's sessions or its use counters changed.
 */
public class SessionsChangedEvent {
}
