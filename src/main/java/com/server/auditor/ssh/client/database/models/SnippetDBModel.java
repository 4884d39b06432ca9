package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

/**
 * A row of the snippets table: a script under its title.
 */
public class SnippetDBModel extends SyncModel implements SyncableItem {

    public SnippetDBModel(ContentValues values) {
        super(values);
    }

    @Override
    public Long getIdOnServer() {
        return values.getAsLong(ID_ON_SERVER);
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getExpression() {
        return values.getAsString("expression");
    }

    public Boolean getCloseAfterRunDefault() {
        return values.getAsBoolean("close_after_run");
    }
}
