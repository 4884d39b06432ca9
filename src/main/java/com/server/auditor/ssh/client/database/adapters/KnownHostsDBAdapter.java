/*
 * Adapter over the known_hosts table; getKnownHostsItems returns every row not marked deleted
 * (status 2), lowest local id first.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import java.util.List;

public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public KnownHostsDBAdapter(SQLiteDatabase database) {
        super(database, "known_hosts", KnownHostsDBModel::new);
    }

    public List<KnownHostsDBModel> getKnownHostsItems() {
        return getItemListWhichNotDeleted();
    }
}
