/*
 * Connection kinds; both_ssh_telnet is a host holding ssh and telnet settings.
 */
package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    local, ssh, telnet, both_ssh_telnet
}
