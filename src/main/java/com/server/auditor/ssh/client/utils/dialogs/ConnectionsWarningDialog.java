package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

/**
 * Warns that what is about to go is still used by the listed hosts.
 */
public class ConnectionsWarningDialog {

    private final AlertDialog.Builder builder;

    public ConnectionsWarningDialog(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * Fills the builder with the item's name and the hosts' titles; the caller adds the buttons.
     */
    public AlertDialog.Builder prepare(String name, List<Connection> connections) {
        StringBuilder titles = new StringBuilder();
        for (Connection connection : connections) {
            titles.append('\n').append(connection.getTitle() != null ? connection.getTitle() : connection.getHost());
        }
        return builder.setTitle(builder.getContext().getString(R.string.connections_warning_title, name))
                .setMessage(builder.getContext().getString(R.string.connections_warning_message) + titles);
    }
}
