package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * A stored key as the key list shows it: its row id and label.
 */
public class SshKey {

    private final int id;
    private final String name;

    public SshKey(SshKeyDBModel model) {
        id = (int) model.getIdInDatabase();
        name = model.getLabel();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
