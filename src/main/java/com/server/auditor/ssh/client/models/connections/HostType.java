/*
 * Whether a host is this device's shell or reached remotely.
 */
package com.server.auditor.ssh.client.models.connections;

public enum HostType {
    local, remote
}
