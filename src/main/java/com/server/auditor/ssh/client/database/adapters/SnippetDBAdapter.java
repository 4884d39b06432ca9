/*
 * Lists the snippets not marked deleted as SnippetItem models, each holding the command expression
 * and its local id. This is the same pair HostsDBAdapter builds for a startup snippet; titles are
 * not carried over.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public SnippetDBAdapter(SQLiteDatabase database) {
        super(database, "snippets", SnippetDBModel::new);
    }

    public List<SnippetItem> getAllSnippetItems() {
        List<SnippetItem> items = new ArrayList<>();
        for (SnippetDBModel snippet : getItemListWhichNotDeleted()) {
            items.add(new SnippetItem(snippet.getExpression(), snippet.getIdInDatabase()));
        }
        return items;
    }
}
