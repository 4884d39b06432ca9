/*
 * Creates the app's SQLite file at schema version 1, with one table per entry of TABLES, each
 * starting with the shared sync columns. onCreate runs only when the file is first created.
 * onUpgrade does nothing, so raising the version number alone changes no table.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Every synced table starts with the local id, the server id (-1 for a row
 * the server has no record of), the sync status and the update time.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each entry is a table name plus that table's own columns as a SQL fragment, which is
     * appended after the shared columns. history and history_cache get identical columns, so one
     * adapter class can read either.
     */
    private static final String[][] TABLES = {
            {"hosts", "title TEXT, address TEXT, group_id INTEGER, ssh_config_id INTEGER, telnet_config_id INTEGER,"
                    + " os_name TEXT, icon TEXT, backspace_type INTEGER, interaction_date TEXT,"
                    + " recent_connection_date TEXT, use_counter INTEGER DEFAULT 0"},
            {"groups", "title TEXT, ssh_config_id INTEGER, telnet_config_id INTEGER"},
            {"ssh_config", "port INTEGER, identity_id INTEGER, proxy_id INTEGER, startup_snippet_id INTEGER,"
                    + " use_mosh INTEGER DEFAULT 0"},
            {"telnet_config", "port INTEGER"},
            {"identity", "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, is_visible INTEGER DEFAULT 0"},
            {"ssh_key", "label TEXT, private_key TEXT, passphrase TEXT"},
            {"proxy", "type TEXT, host TEXT, port INTEGER, identity_id INTEGER"},
            {"snippets", "title TEXT, expression TEXT, close_after_run INTEGER DEFAULT 0"},
            {"port_forwarding", "type TEXT, host_id INTEGER, bound_address TEXT, local_port INTEGER, host TEXT,"
                    + " remote_port INTEGER, label TEXT"},
            {"known_hosts", "hostname TEXT, public_key TEXT, marker TEXT, comment TEXT"},
            {"chain_hosts", "ssh_config_id INTEGER, chaining_hosts TEXT"},
            {"history", "host_id INTEGER, created_at TEXT, startup_command TEXT"},
            {"history_cache", "host_id INTEGER, created_at TEXT, startup_command TEXT"},
    };

    public DatabaseHelper(Context context) {
        super(context, "ssh_client.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // For example, the "telnet_config" entry yields CREATE TABLE telnet_config (_id
            // INTEGER PRIMARY KEY AUTOINCREMENT, id_on_server INTEGER DEFAULT -1, status INTEGER
            // DEFAULT 0, updated_at TEXT, port INTEGER); a new row therefore starts with status 0,
            // not deleted.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_on_server INTEGER DEFAULT -1,"
                    + " status INTEGER DEFAULT 0, updated_at TEXT, " + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
