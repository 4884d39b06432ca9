package com.server.auditor.ssh.client.synchronization.api.adapters;

/**
 * Builds the items of a bulk sync request from the stored rows.
 */
public class BulkApiAdapter {

    public interface BulkItemCreator<T, F> {
        T createItem(F from);
    }
}
