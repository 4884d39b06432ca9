/*
 * Maps each port_forwarding row to a RuleDBModel, using only the queries that DbAdapterAbstract
 * provides.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * The port-forwarding rules.
 */
public class RuleDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public RuleDBAdapter(SQLiteDatabase database) {
        super(database, "port_forwarding", RuleDBModel::new);
    }
}
