package com.server.auditor.ssh.client.models;

/**
 * A row that the sync adapters write: its server id is null while unknown and -1 for an item
 * that lives only on this device.
 */
public interface SyncableItem {

    Long getIdOnServer();

    long getIdInDatabase();

    void setIdInDatabase(long id);

    void setStatus(int status);
}
