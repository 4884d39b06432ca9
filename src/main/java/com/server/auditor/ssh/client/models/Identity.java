package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * A user name with its password and key. A visible identity is one the user saved under a title;
 * an invisible one only holds what was typed for a single host.
 */
public class Identity implements Authentication {

    private String username;
    private String password;
    private SshKeyDBModel sshKey;
    private boolean visible;

    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.visible = visible;
    }

    /**
     * A copy whose key can change without touching this identity's.
     */
    public Identity(Identity other) {
        this(other.username, other.password,
                other.sshKey == null ? null : new SshKeyDBModel(new android.content.ContentValues(
                        other.sshKey.toContentValues())), other.visible);
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    public boolean isVisible() {
        return visible;
    }
}
