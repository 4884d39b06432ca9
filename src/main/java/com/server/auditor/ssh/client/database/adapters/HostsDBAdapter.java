/*
 * Turns host rows into Host models by resolving the ids they hold: the ssh_config row with its
 * identity, proxy and startup snippet, the telnet_config row, and the group. Identities come
 * through IdentityDBAdapter and groups through the group adapter, while configs, proxies and
 * snippets are read directly as raw rows with getRow. Each Host gets one main connection and, when
 * it has an ssh config, its telnet config as a second.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts, and the ssh and telnet configs that hosts and groups point to.
 */
public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    private final IdentityDBAdapter identityDBAdapter;
    private final DbAdapterAbstract<GroupDBModel> groupDBAdapter;

    public HostsDBAdapter(SQLiteDatabase database, IdentityDBAdapter identityDBAdapter,
                          DbAdapterAbstract<GroupDBModel> groupDBAdapter) {
        super(database, "hosts", HostDBModel::new);
        this.identityDBAdapter = identityDBAdapter;
        this.groupDBAdapter = groupDBAdapter;
    }

    public List<Host> getItemsForBaseAdapter() {
        List<Host> hosts = new ArrayList<>();
        // Hosts with status 2 are left out. Each remaining host costs several more queries, for
        // its configs, identity, proxy and group.
        for (HostDBModel row : getItemListWhichNotDeleted()) {
            hosts.add(getApplicationModel(row));
        }
        return hosts;
    }

    /**
     * A host with neither config is a local one, with the default shell.
     */
    public Host getApplicationModel(HostDBModel row) {
        ConnectionProperties ssh = getSshProperties(row.getSshConfigId());
        ConnectionProperties telnet = getTelnetProperties(row.getTelnetConfigId());
        // Ssh wins over telnet: a host with both gets ssh as its main connection and telnet as the
        // extra one. With only telnet, telnet is the main connection and the extra is null.
        ConnectionProperties first = ssh != null ? ssh : telnet != null ? telnet : new LocalProperties(null);
        // A group id that matches no row gives a null group, the same as having no group id.
        GroupDBModel group = row.getGroupId() == null ? null : groupDBAdapter.getItemByLocalId(row.getGroupId());
        return new Host(row.getIdInDatabase(), row.getAddress(), row.getTitle(), first,
                ssh != null ? telnet : null, group);
    }

    /**
     * The ssh config under id with its identity, proxy and startup snippet; null when there is
     * none.
     */
    public SshProperties getSshProperties(Long configId) {
        ContentValues config = getRow("ssh_config", configId);
        if (config == null) {
            return null;
        }
        SshProperties properties = new SshProperties();
        // The config's local id is kept on the properties so they can be tied back to the
        // ssh_config row.
        properties.setDbId(configId);
        properties.setPort(config.getAsInteger("port"));
        properties.setIdentity(identityDBAdapter.getApplicationModel(config.getAsLong("identity_id")));
        // Boolean.TRUE.equals makes a null use_mosh count as off.
        properties.setUseMosh(Boolean.TRUE.equals(config.getAsBoolean("use_mosh")));
        ContentValues proxy = getRow("proxy", config.getAsLong("proxy_id"));
        if (proxy != null) {
            // ProxyType.valueOf needs the stored type to be exactly an enum constant name; a null
            // or unknown type throws instead of skipping the proxy.
            properties.setProxy(new Proxy(ProxyType.valueOf(proxy.getAsString("type")), proxy.getAsString("host"),
                    proxy.getAsInteger("port"), identityDBAdapter.getApplicationModel(proxy.getAsLong("identity_id"))));
        }
        ContentValues snippet = getRow("snippets", config.getAsLong("startup_snippet_id"));
        if (snippet != null) {
            // Only the snippet's expression and id are carried over; its title and close_after_run
            // are not read here.
            properties.setStartupSnippet(new SnippetItem(snippet.getAsString("expression"), snippet.getAsLong("_id")));
        }
        return properties;
    }

    public TelnetProperties getTelnetProperties(Long configId) {
        ContentValues config = getRow("telnet_config", configId);
        if (config == null) {
            return null;
        }
        TelnetProperties properties = new TelnetProperties();
        // A telnet config holds only its port.
        properties.setPort(config.getAsInteger("port"));
        return properties;
    }
}
