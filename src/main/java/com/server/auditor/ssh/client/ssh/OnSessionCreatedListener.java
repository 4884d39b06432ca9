/*
 * Told the id of a session once it has been created.
 */
package com.server.auditor.ssh.client.ssh;

public interface OnSessionCreatedListener {
    void onSessionCreated(int sessionId);
}
