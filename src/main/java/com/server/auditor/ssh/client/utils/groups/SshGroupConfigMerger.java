/*
 * Fills the gaps in a host's ssh settings from the settings stored for its group, which are loaded
 * through the app's host database adapter. A host with no ssh settings gets a copy of the group's
 * whole set. Otherwise only port, identity, proxy and startup snippet are taken, each only where
 * the host's own is unset, and a port of 0 counts as unset.
 */
package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * Gives a host the ssh settings of its group that it lacks.
 */
public final class SshGroupConfigMerger {

    private SshGroupConfigMerger() {
    }

    /**
     * Changes the host in place; when no group settings are found, the host is left as it was.
     */
    public static void merge(Host host) {
        SshProperties group = AppFactory.getInstance().getHostDBAdapter().getSshProperties(host.getGroup().getSshConfigId());
        SshProperties own = host.getSshProperties();
        if (group == null) {
            return;
        }
        if (own == null) {
            host.setConfig(ConnectionType.ssh, group.copy());
            return;
        }
        if (own.getPort() == null || own.getPort() == 0) {
            own.setPort(group.getPort());
        }
        if (own.getIdentity() == null) {
            own.setIdentity(group.getIdentity());
        }
        if (own.getProxy() == null) {
            own.setProxy(group.getProxy());
        }
        if (own.getStartupSnippet() == null) {
            own.setStartupSnippet(group.getStartupSnippet());
        }
    }
}
