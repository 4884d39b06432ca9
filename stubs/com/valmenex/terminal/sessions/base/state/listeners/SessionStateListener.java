package com.valmenex.terminal.sessions.base.state.listeners;

/**
 * Replacement for the terminal library, which is not served here: what a session tells of its
 * state.
 */
public interface SessionStateListener {
    void onConnect();

    void onDisconnect();

    void onFailed(Exception e);

    void onMetadataUpdate();

    void onPause();

    void onResume();
}
