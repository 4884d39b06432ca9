package com.server.auditor.ssh.client.models.connections;

/**
 * The order is relied on: code switches over the ordinals 0 local, 1 ssh, 2 telnet.
 */
public enum ConnectionType {
    local, ssh, telnet, both_ssh_telnet
}
