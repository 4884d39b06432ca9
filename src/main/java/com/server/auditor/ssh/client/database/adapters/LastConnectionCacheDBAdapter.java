package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

/**
 * History rows kept apart from the synced history, in a table of the same shape.
 */
public class LastConnectionCacheDBAdapter extends LastConnectionDBAdapter {

    public LastConnectionCacheDBAdapter(SQLiteDatabase database) {
        super(database, "history_cache");
    }
}
