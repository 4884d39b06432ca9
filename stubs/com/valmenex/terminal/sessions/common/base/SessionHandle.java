package com.valmenex.terminal.sessions.common.base;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.transport.core.session.SessionLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the terminal library, which is not served here (this package holds only what
 * the app calls): a session over one transport. connect() opens it on a thread of its own; the
 * state listener hears of the connect, the failure, and the one disconnect, whoever ends it. A
 * disconnect while connecting cancels the attempt. The disconnect is told on the main thread once
 * it is free, so a caller walking its sessions keeps them until it is done.
 */
public abstract class SessionHandle {

    private static final int CONNECTING = 0, CONNECTED = 1, ENDED = 2;

    private final SessionLogger sessionLogger = new SessionLogger();
    private final AtomicInteger state = new AtomicInteger(CONNECTING);
    private volatile SessionStateListener listener;

    public void setOnSessionStateChangedListener(SessionStateListener listener) {
        this.listener = listener;
    }

    public SessionLogger getSessionLogger() {
        return sessionLogger;
    }

    public boolean isConnected() {
        return state.get() == CONNECTED;
    }

    public void connect() {
        new Thread(() -> {
            try {
                sessionLogger.log("Connecting");
                open();
            } catch (Exception e) {
                close();
                if (state.compareAndSet(CONNECTING, ENDED)) {
                    sessionLogger.log("Connection failed: " + e.getMessage());
                    if (listener != null) {
                        listener.onFailed(e);
                    }
                }
                return;
            }
            if (!state.compareAndSet(CONNECTING, CONNECTED)) {
                close();
                return;
            }
            sessionLogger.log("Connected");
            if (listener != null) {
                listener.onConnect();
            }
            afterConnect();
        }, getClass().getSimpleName()).start();
    }

    public void disconnect() {
        if (state.getAndSet(ENDED) != ENDED) {
            sessionLogger.log("Disconnected");
            close();
            SessionStateListener ended = listener;
            if (ended != null) {
                new Handler(Looper.getMainLooper()).post(ended::onDisconnect);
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
