package com.valmenex.terminal.transport.common.sessions;

/**
 * Replacement for the terminal library (see SessionHandle): the connection a session runs over.
 * connect() blocks until it is open or has failed.
 */
public interface Transport {
    void connect() throws Exception;

    void disconnect();
}
