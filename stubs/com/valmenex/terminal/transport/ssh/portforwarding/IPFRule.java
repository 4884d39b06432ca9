package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * Replacement for the terminal library (see SessionHandle): a port-forwarding rule. Its type is
 * "L" (a local port to a remote address), "R" (a remote port to a local address) or "D" (a local
 * SOCKS proxy).
 */
public interface IPFRule {
    String getType();

    String getBoundAddress();

    Integer getLocalPort();

    String getHost();

    Integer getRemotePort();
}
