package com.valmenex.terminal.sessions.common.types;

/**
 * Replacement for the terminal library (see SessionHandle): the kinds of session.
 */
public enum SessionType {
    Terminal, FileSystem, PortForwarding, Exec
}
