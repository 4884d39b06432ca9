/*
 * Makes a transport into a session handle whose open and close are just the transport's connect
 * and disconnect. A connect failure goes unchanged to whatever opens the handle.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.transport.common.sessions.Transport;

/**
 * A session that is its transport: open while the transport is.
 */
public class TransportSession<T extends Transport> extends SessionHandle {

    protected final T transport;

    public TransportSession(T transport) {
        this.transport = transport;
    }

    @Override
    protected void open() throws Exception {
        transport.connect();
    }

    @Override
    protected void close() {
        transport.disconnect();
    }
}
