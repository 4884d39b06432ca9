/*
 * Generic adapter over the ssh_key table; IdentityDBAdapter reads keys by id as raw rows through
 * getRow instead.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    public SshKeyDBAdapter(SQLiteDatabase database) {
        super(database, "ssh_key", SshKeyDBModel::new);
    }
}
