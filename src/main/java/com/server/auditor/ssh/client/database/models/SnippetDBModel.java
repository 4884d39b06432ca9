package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the snippets table: a script under its title.
 */
public class SnippetDBModel extends SyncableDBModel {

    public SnippetDBModel(ContentValues values) {
        super(values);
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
