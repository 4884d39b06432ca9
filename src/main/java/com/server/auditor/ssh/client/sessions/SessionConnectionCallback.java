package com.server.auditor.ssh.client.sessions;

import com.valmenex.terminal.sessions.common.base.SessionHandle;

/**
 * Hears how one session's connect ends; a failure carries the session's id or a code.
 */
public interface SessionConnectionCallback {
    void onSessionConnected(SessionHandle handle);

    void onSessionDisconnected(SessionHandle handle);

    void onSessionConnectFailed(int reason);
}
