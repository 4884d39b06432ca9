package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the ssh_key table: a private key in OpenSSH or PEM form and its passphrase.
 */
public class SshKeyDBModel extends SyncableDBModel {

    public SshKeyDBModel(ContentValues values) {
        super(values);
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
