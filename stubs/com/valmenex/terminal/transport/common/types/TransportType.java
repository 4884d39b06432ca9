package com.valmenex.terminal.transport.common.types;

/**
 * Replacement for the terminal library (see SessionHandle): what a transport runs over.
 */
public enum TransportType {
    Local, Ssh, Telnet
}
