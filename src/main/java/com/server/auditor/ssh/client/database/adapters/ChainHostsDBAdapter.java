package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The host chains, each stored under the ssh config it leads to as the comma-separated ids of
 * its hosts, first hop first.
 */
public class ChainHostsDBAdapter {

    private final SQLiteDatabase database;
    private final HostsDBAdapter hostsDBAdapter;

    public ChainHostsDBAdapter(SQLiteDatabase database, HostsDBAdapter hostsDBAdapter) {
        this.database = database;
        this.hostsDBAdapter = hostsDBAdapter;
    }

    /**
     * Null when the config has no chain; hosts no longer stored are left out.
     */
    public ChainingHost getChainHostAppModelByConfigId(long sshConfigId) {
        String chain;
        try (Cursor cursor = database.query("chain_hosts", new String[]{"chaining_hosts"},
                "ssh_config_id = ? AND (status IS NULL OR status != 2)", new String[]{String.valueOf(sshConfigId)},
                null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            chain = cursor.getString(0);
        }
        List<Host> hosts = new ArrayList<>();
        for (String id : chain.split(",")) {
            HostDBModel row = id.trim().isEmpty() ? null : hostsDBAdapter.getItemByLocalId(Long.parseLong(id.trim()));
            if (row != null) {
                hosts.add(hostsDBAdapter.getApplicationModel(row));
            }
        }
        return new ChainingHost(hosts);
    }
}
