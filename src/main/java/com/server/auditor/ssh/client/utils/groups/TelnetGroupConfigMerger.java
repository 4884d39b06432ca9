/*
 * Fills in a host's telnet settings from those stored for its group: a host without telnet
 * settings gets a copy of the group's, and one whose port is unset or 0 takes the group's port.
 * Nothing else is merged, and with no group settings the host stays unchanged.
 */
package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Gives a host the telnet settings of its group that it lacks.
 */
public final class TelnetGroupConfigMerger {

    private TelnetGroupConfigMerger() {
    }

    public static void merge(Host host) {
        TelnetProperties group = AppFactory.getInstance().getHostDBAdapter()
                .getTelnetProperties(host.getGroup().getTelnetConfigId());
        TelnetProperties own = host.getTelnetProperties();
        if (group == null) {
            return;
        }
        if (own == null) {
            host.setConfig(ConnectionType.telnet, group.copy());
        } else if (own.getPort() == null || own.getPort() == 0) {
            own.setPort(group.getPort());
        }
    }
}
