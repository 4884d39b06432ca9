/*
 * Looks up a group by its local id and picks a ConnectionType according to which of its config ids
 * are set.
 */
package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/**
 * What kind of settings a group gives its hosts: ssh, telnet, both, or none (local).
 */
public final class GroupTypeResolver {

    private GroupTypeResolver() {
    }

    public static ConnectionType resolve(long groupId) {
        GroupDBModel group = AppFactory.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
        // A group that is not found counts as having neither config.
        boolean ssh = group != null && group.getSshConfigId() != null;
        boolean telnet = group != null && group.getTelnetConfigId() != null;
        // For example, an ssh config id of 5 with a null telnet id gives ssh, both ids set gives
        // both_ssh_telnet, and neither set gives local.
        return ssh && telnet ? ConnectionType.both_ssh_telnet : ssh ? ConnectionType.ssh
                : telnet ? ConnectionType.telnet : ConnectionType.local;
    }
}
