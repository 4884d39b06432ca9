package com.server.auditor.ssh.client.models.proxy;

/**
 * Declared in the order of the SSH core's proxy type codes: the ordinal plus one.
 */
public enum ProxyType {
    http, socks4, socks
}
