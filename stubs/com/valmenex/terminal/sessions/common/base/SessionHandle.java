package com.valmenex.terminal.sessions.common.base;

import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.transport.core.session.SessionLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement for the terminal library, which is not served here (this package holds only what
 * the app calls): a session over one transport. connect() opens it on a thread of its own; the
 * state listener hears of the connect, the failure, and the one disconnect, whoever ends it.
 */
public abstract class SessionHandle {

    private final SessionLogger sessionLogger = new SessionLogger();
    private final AtomicBoolean connected = new AtomicBoolean();
    private volatile SessionStateListener listener;

    public void setOnSessionStateChangedListener(SessionStateListener listener) {
        this.listener = listener;
    }

    public SessionLogger getSessionLogger() {
        return sessionLogger;
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void connect() {
        new Thread(() -> {
            try {
                sessionLogger.log("Connecting");
                open();
                connected.set(true);
                sessionLogger.log("Connected");
            } catch (Exception e) {
                sessionLogger.log("Connection failed: " + e.getMessage());
                close();
                if (listener != null) {
                    listener.onFailed(e);
                }
                return;
            }
            if (listener != null) {
                listener.onConnect();
            }
            afterConnect();
        }, getClass().getSimpleName()).start();
    }

    public void disconnect() {
        if (connected.compareAndSet(true, false)) {
            sessionLogger.log("Disconnected");
            close();
            if (listener != null) {
                listener.onDisconnect();
            }
        }
    }

    /**
     * Opens the transport; runs on the session's own thread.
     */
    protected abstract void open() throws Exception;

    protected abstract void close();

    /**
     * Runs on the session's thread once the listener heard of the connect.
     */
    protected void afterConnect() {
    }
}
