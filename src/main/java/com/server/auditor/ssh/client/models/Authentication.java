package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * What a remote transport signs in with: a user name with a password, a key, or both.
 */
public interface Authentication {

    String getUsername();

    String getPassword();

    SshKeyDBModel getSshKey();
}
