/*
 * Keeps local database rows of a syncable model in step with sync bookkeeping. A subclass must
 * call setDBAdapter and setToApiConverter before any of deleteItem, postItem or putItem, since
 * those go through the stored adapter. Each of those writes sets a status number on the model, so
 * later sync passes can tell pending changes apart.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.models.SyncModel;
import com.server.auditor.ssh.client.models.SyncableItem;

public abstract class ApiAdapterAbstract<T extends SyncModel & SyncableItem, Ta> {

    private DbAdapterAbstract<T> mDBAdapter;
    private ConverterToApi<T, Ta> mConverter;

    public ApiAdapterAbstract() {
    }

    public void deleteItem(T model) {
        if (model == null) {
            return;
        }

        Long idOnServer = model.getIdOnServer();
        int localId = (int) model.getIdInDatabase();

        // A model with no server id takes the one saved on its stored row, so the branch below
        // decides on the saved value: a stored -1 removes the row, while a stored 42 keeps it with
        // status 2.
        if (idOnServer == null) {
            idOnServer = mDBAdapter.getItemByLocalId(localId).getIdOnServer();
        }

        // Items known to the server are only marked as deleted, local-only items are removed
        if (idOnServer != -1) {
            model.setStatus(2);
            mDBAdapter.editByLocalId(localId, model);
        } else {
            mDBAdapter.removeItemByLocalId(localId);
        }
    }

    /**
     * Inserts the model and writes the new row id back into it, so a later putItem or deleteItem
     * on the same object finds its row.
     */
    public Long postItem(T model) {
        model.setStatus(1);
        Long id = mDBAdapter.add(model);
        model.setIdInDatabase(id);
        return id;
    }

    /**
     * A null model returns -1 with nothing written; otherwise the result is whatever editByLocalId
     * returns.
     */
    public int putItem(T model) {
        if (model == null) {
            return -1;
        }
        int localId = (int) model.getIdInDatabase();
        model.setStatus(1);
        int result = mDBAdapter.editByLocalId(localId, model);
        mConverter.toApiModel(model);
        return result;
    }

    public void setDBAdapter(DbAdapterAbstract<T> DBAdapter) {
        mDBAdapter = DBAdapter;
    }

    public void setToApiConverter(ConverterToApi<T, Ta> converter) {
        mConverter = converter;
    }

    public interface ConverterToApi<T, Ta> {
        Ta toApiModel(T t);
    }
}
