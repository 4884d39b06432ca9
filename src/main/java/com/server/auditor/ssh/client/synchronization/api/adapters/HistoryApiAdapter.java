/*
 * Manages connection history records, which live in two stores: a main table adapter, also handed
 * to the base class, and a cache adapter. The app-wide local storage flag is read on every call
 * and picks which store lists and lookups use. The cache is used when the flag is off, and the
 * main table when it is on. Every deletion finishes in the base deleteItem on the main table. The
 * converter shapes each record into a history payload with a reformatted creation time.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryApiAdapter extends ApiAdapterAbstract<LastConnectionDbModel, HistoryBaseModel> {

    /**
     * Shared formatter for the creation time sent to the server; it writes the date and time
     * separated by a literal T, with no zone.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    private LastConnectionCacheDBAdapter mLastConnectionCacheDBAdapter;
    private LastConnectionDBAdapter mLastConnectionDBAdapter;

    public HistoryApiAdapter(LastConnectionCacheDBAdapter lastConnectionCacheDBAdapter,
                             LastConnectionDBAdapter lastConnectionDBAdapter) {
        setDBAdapter(lastConnectionDBAdapter);
        setToApiConverter(new LastConnectionToApiConverter());
        mLastConnectionCacheDBAdapter = lastConnectionCacheDBAdapter;
        mLastConnectionDBAdapter = lastConnectionDBAdapter;
    }

    public void deleteAllItems() {
        mLastConnectionDBAdapter.remove(null);
        mLastConnectionCacheDBAdapter.remove(null);
    }

    @Override
    public void deleteItem(LastConnectionDbModel model) {
        boolean isLocalStorageEnabled = AppInstance.getInstance().isLocalStorageEnabled();

        // With local storage off, the record is first copied into the main table with status 2 and
        // its new row id stored on the model, and its cache copy is dropped by server id. The base
        // deleteItem then works on that main table row, so the id must be set before the super
        // call.
        if (!isLocalStorageEnabled) {
            model.setStatus(2);
            model.setIdInDatabase(mLastConnectionDBAdapter.add(model));
            mLastConnectionCacheDBAdapter.removeItemByRemoteId(model.getIdOnServer());
        }

        super.deleteItem(model);
    }

    public void deleteItemByLocalId(long id) {
        boolean isLocalStorageEnabled = AppInstance.getInstance().isLocalStorageEnabled();

        LastConnectionDbModel model;

        if (!isLocalStorageEnabled) {
            model = mLastConnectionCacheDBAdapter.getItemByLocalId(id);
        } else {
            model = mLastConnectionDBAdapter.getItemByLocalId(id);
        }

        // If the chosen store has no record for the id, the call does nothing.
        if (model != null) {
            deleteItem(model);
        }
    }

    public List<LastConnectionDbModel> getItemListWhichNotDeleted() {
        boolean isLocalStorageEnabled = AppInstance.getInstance().isLocalStorageEnabled();

        if (!isLocalStorageEnabled) {
            return mLastConnectionCacheDBAdapter.getItemList(null);
        } else {
            return mLastConnectionDBAdapter.getItemListWhichNotDeleted();
        }
    }

    public static class LastConnectionToApiConverter
            implements ConverterToApi<LastConnectionDbModel, HistoryBaseModel> {

        @Override
        public HistoryBaseModel toApiModel(LastConnectionDbModel lastConnectionDbModel) {
            // Parses the stored creation string, reformats it with SIMPLE_DATE_FORMAT and narrows
            // the record id to int.
            Date date = DateUtils.parseDate(lastConnectionDbModel.getCreatedAt());
            String createdAt = SIMPLE_DATE_FORMAT.format(date);
            return new HistoryBaseModel((int) lastConnectionDbModel.getId(),
                    createdAt, lastConnectionDbModel.getStartupCommand());
        }
    }
}
