package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the identity table; visible identities are the ones the user saved by title.
 */
public class IdentityDBModel extends SyncableDBModel {

    public IdentityDBModel(ContentValues values) {
        super(values);
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getUsername() {
        return values.getAsString("username");
    }

    public String getPassword() {
        return values.getAsString("password");
    }

    public Long getSshKeyId() {
        return values.getAsLong("ssh_key_id");
    }

    public boolean isVisible() {
        return Boolean.TRUE.equals(values.getAsBoolean("is_visible"));
    }
}
