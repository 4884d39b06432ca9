/*
 * Reads identity rows and builds the Identity models that ssh configs and proxies point to,
 * pairing each identity row with the raw ssh_key row named by its ssh_key_id. The list for screens
 * drops deleted rows first, then filters by visibility in memory.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public IdentityDBAdapter(SQLiteDatabase database) {
        super(database, "identity", IdentityDBModel::new);
    }

    /**
     * The identities the user saved by title; the invisible ones belong to a single host.
     */
    public List<IdentityDBModel> getItemsForBaseAdapter() {
        List<IdentityDBModel> visible = new ArrayList<>();
        for (IdentityDBModel identity : getItemListWhichNotDeleted()) {
            if (identity.isVisible()) {
                visible.add(identity);
            }
        }
        return visible;
    }

    /**
     * The identity under id with its key; null when there is none.
     */
    public Identity getApplicationModel(Long id) {
        // A null id and an unknown id both give null, so a config without identity_id has no
        // identity.
        IdentityDBModel row = id == null ? null : getItemByLocalId(id);
        if (row == null) {
            return null;
        }
        // A null or unknown ssh_key_id yields an identity without a key. Like getItemByLocalId,
        // getRow ignores status, so a key marked deleted is still attached.
        ContentValues key = getRow("ssh_key", row.getSshKeyId());
        return new Identity(row.getUsername(), row.getPassword(), key == null ? null : new SshKeyDBModel(key),
                row.isVisible());
    }
}
