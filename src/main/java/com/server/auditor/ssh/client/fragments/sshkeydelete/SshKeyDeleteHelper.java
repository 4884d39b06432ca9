/*
 * Deletes an SSH key, but first warns when remote hosts still use it. deleteSshKey scans every
 * host, keeps remote ones whose identity holds a key and groups them by key id. If the target key
 * has users, a warning dialog built from the injected builder lists them and deletion waits for
 * OK; otherwise the key is deleted at once. Deletion hands the database record to the API adapter
 * and notifies the ChangeListener when changes should be sent, so the listener must be set before
 * such a call.
 */
package com.server.auditor.ssh.client.fragments.sshkeydelete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.SshKey;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsWarningDialog;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDeleteHelper {
    private ChangeListener listener;
    private AlertDialog.Builder builder;

    private SshKeyDBAdapter sshKeyDBAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;

    public SshKeyDeleteHelper(AlertDialog.Builder builder) {
        sshKeyDBAdapter = AppFactory.getInstance().getSshKeyDBAdapter();
        sshKeyApiAdapter = AppFactory.getInstance().getSshKeyApiAdapter();
        this.builder = builder;
    }

    /**
     * Groups hosts for every key but returns only the list for keyId, or null when no remote host
     * uses that key. The database id is cast to int to serve as the SparseArray key.
     */
    private List<Connection> getConnectionsByKeyId(int keyId) {
        SparseArray<List<Connection>> connectionsByKeyId = new SparseArray<>();
        List<Host> hosts = AppFactory.getInstance().getHostDBAdapter().getItemsForBaseAdapter();
        for (Host host : hosts) {
            Identity identity = null;
            // Only remote hosts are inspected; hosts of any other type never count as using a key.
            if (host.getHostType() == HostType.remote) {
                identity = host.getSafeSshProperties().getIdentity();
            }
            if (identity != null && identity.getSshKey() != null) {
                int sshKeyId = (int) identity.getSshKey().getIdInDatabase();
                List<Connection> connections = connectionsByKeyId.get(sshKeyId);
                if (connections == null) {
                    connections = new ArrayList<>();
                    connectionsByKeyId.put(sshKeyId, connections);
                }
                connections.add(host);
            }
        }
        return connectionsByKeyId.get(keyId);
    }

    /**
     * Deletion confirmed after the warning always notifies the listener, whatever
     * isNeedSendChanges the original call had. Either button closes the dialog.
     */
    private void onConfirmDelete(SshKey sshKey, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                deleteKeyLocally(sshKey.getId(), true);
                break;
        }
        dialog.cancel();
        dialog.dismiss();
    }

    public ChangeListener getListener() {
        return listener;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A null key throws IllegalArgumentException before any lookup.
     */
    public void deleteSshKey(SshKey sshKey, boolean isNeedSendChanges) {
        if (sshKey == null) {
            throw new IllegalArgumentException("I can not delete null ssh key");
        }
        //find hosts using this key
        List<Connection> connections = getConnectionsByKeyId(sshKey.getId());
        if (connections != null && !connections.isEmpty()) {
            //show warning dialog
            ConnectionsWarningDialog dialog = new ConnectionsWarningDialog(builder);
            // One listener serves both buttons; onConfirmDelete deletes only for the positive
            // button.
            DialogInterface.OnClickListener listener = (dialogInterface, which) ->
                    onConfirmDelete(sshKey, dialogInterface, which);
            dialog.prepare(sshKey.getName(), connections)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .create()
                    .show();
        } else {
            deleteKeyLocally(sshKey.getId(), isNeedSendChanges);
        }
    }

    /**
     * Looks the key up by its local id and passes that record to the API adapter for deletion. The
     * listener is called only when isNeedSendChanges is true, so it must be set for that case.
     */
    public void deleteKeyLocally(long id, boolean isNeedSendChanges) {
        sshKeyApiAdapter.deleteItem(sshKeyDBAdapter.getItemByLocalId(id));
        if (isNeedSendChanges) {
            listener.notifyChanges();
        }
    }

    public interface ChangeListener {
        void notifyChanges();
    }
}
