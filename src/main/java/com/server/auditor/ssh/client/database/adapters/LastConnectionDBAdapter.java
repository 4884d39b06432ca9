/*
 * Adapter over a connection history table, "history" by default. The protected constructor lets
 * LastConnectionCacheDBAdapter reuse the same model and queries on history_cache.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

/**
 * The connection history.
 */
public class LastConnectionDBAdapter extends DbAdapterAbstract<LastConnectionDbModel> {

    public LastConnectionDBAdapter(SQLiteDatabase database) {
        this(database, "history");
    }

    protected LastConnectionDBAdapter(SQLiteDatabase database, String table) {
        super(database, table, LastConnectionDbModel::new);
    }
}
