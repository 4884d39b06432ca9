package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A row of the ssh_key table: a private key in OpenSSH or PEM form and its passphrase.
 */
public class SshKeyDBModel extends SyncModel implements SyncableItem {

    public SshKeyDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
    }

    public String getLabel() {
        return values.getAsString("label");
    }

    public String getPrivateKey() {
        return values.getAsString("private_key");
    }

    public String getPassphrase() {
        return values.getAsString("passphrase");
    }

    public void setPassphrase(String value) {
        values.put("passphrase", value);
    }
}
