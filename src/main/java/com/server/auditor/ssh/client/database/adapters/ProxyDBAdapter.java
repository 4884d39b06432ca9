/*
 * Generic adapter over the proxy table; HostsDBAdapter reads proxies as raw rows through getRow
 * rather than through this adapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;

public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public ProxyDBAdapter(SQLiteDatabase database) {
        super(database, "proxy", ProxyDBModel::new);
    }
}
