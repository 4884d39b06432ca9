/*
 * Builds both panels in code and connects each through an SftpConnector, with the panel itself as
 * the listener for connection and file events. onCreateView makes the views and the session
 * panel's loading dialog, and it must run first. onViewCreated shows that dialog for a remote
 * source and starts both connections. When a panel connects, it keeps the manager, dismisses the
 * dialog and asks for the home folder; path and listing callbacks then fill in the panel. A tap
 * becomes a cd on that manager, whose result comes back through the same callbacks.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.BaseSftpManager;
import com.server.auditor.ssh.client.sftp.SftpActionListener;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.sftp.loading.LoadingFragment;
import com.server.auditor.ssh.client.ssh.terminal.callbacks.TerminalCommandListener;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Two file panels side by side: the files of the session whose id the "session_id" argument
 * gives, and this device's. A folder opens on a tap, ".." goes up; a file, in a screen that runs
 * commands, opens in an editor there.
 */
public class SftpFragment extends BaseContainerFragment {

    /**
     * Read with a default of -1 when the argument is absent or there are no arguments at all.
     */
    public static final String ARG_SESSION_ID = "session_id";

    protected SftpPanel sessionSource;
    protected SftpPanel otherSource;
    /**
     * Set to the session panel at creation and not changed in this class.
     */
    protected SftpPanel activeSource;
    protected SftpPanel leftPanel;
    protected SftpPanel rightPanel;
    protected View contentView;
    /**
     * Not read or written in this class.
     */
    protected boolean startingTerminal;

    /**
     * Returns false here, so this class makes no decision based on it.
     */
    protected boolean isOpenedFromTerminal() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        LinearLayout panels = new LinearLayout(getContext());
        root.addView(panels);
        // The overlay is added after the panels, so it is drawn above them, and it carries an id
        // that child fragments can be placed into.
        FrameLayout overlay = new FrameLayout(getContext());
        overlay.setId(R.id.sftp_file_system_frame_layout);
        root.addView(overlay);
        contentView = panels;
        int sessionId = getArguments() == null ? -1 : getArguments().getInt(ARG_SESSION_ID, -1);
        // Returns null when no connection is active under the id, including the default of -1; the
        // panel then falls back to this device's files.
        Connection connection = SessionManager.getInstance().getActiveConnection(sessionId);
        // The session panel always sits on the left and the local panel on the right, so tab ids 0
        // and 1 match left and right.
        leftPanel = sessionSource = new SftpPanel(0, connection != null ? connection : SftpConnector.LOCAL_CONNECTION, panels);
        rightPanel = otherSource = new SftpPanel(1, SftpConnector.LOCAL_CONNECTION, panels);
        activeSource = sessionSource;
        LoadingFragment loading = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString("Uri", String.valueOf(sessionSource.connection.getUri()));
        args.putBoolean("Cancelable", true);
        args.putLong("ConnectionId", sessionSource.connection.getId());
        loading.setArguments(args);
        // Cancelling closes the dialog and then disconnects the SFTP session under the session
        // panel's connection id.
        loading.setCancelListener(() -> {
            loading.dismiss(getChildFragmentManager());
            SessionManager.getInstance().disconnectSftpSession(sessionSource.connection.getId(), false);
        });
        // Only the session panel gets a dialog, so the local panel's onConnected has nothing to
        // dismiss.
        sessionSource.loading = loading;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Compared by reference, so the dialog shows only when the left panel got a real
        // connection rather than the local fallback.
        if (sessionSource.connection != SftpConnector.LOCAL_CONNECTION) {
            sessionSource.loading.show(getChildFragmentManager());
        }
        SftpConnector connector = new SftpConnector(getActivity());
        // Each panel passes its own connection id and acts as its own listener, so the two
        // connections report back separately.
        for (SftpPanel panel : new SftpPanel[]{sessionSource, otherSource}) {
            connector.connect(panel.connection, panel.connection.getId(), panel);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    /**
     * Storage access granted: this device's panels list again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and nothing happens on denial or on an empty
        // result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A panel that has no manager yet does nothing on refresh.
            leftPanel.refresh();
            rightPanel.refresh();
        }
    }

    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /**
     * A panel: a source of files, its current folder and its listing.
     */
    protected class SftpPanel implements SftpConnectionListener, SftpActionListener {

        /**
         * Passed on as the source tab when a file is opened in a terminal: 0 for the session
         * panel, 1 for the local one.
         */
        private final int tabId;
        private final Connection connection;
        private final TextView path;
        private final ArrayAdapter<String> names;
        /**
         * Kept in step with the names list at an offset of one, because the names list begins with
         * "..".
         */
        private final List<FileSystemItem> items = new ArrayList<>();
        /**
         * Set on connect and cleared on disconnect; refresh checks it, open does not.
         */
        private BaseSftpManager manager;
        private LoadingFragment loading;

        SftpPanel(int tabId, Connection connection, LinearLayout parent) {
            this.tabId = tabId;
            this.connection = connection;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1, so the two columns split the width evenly.
            parent.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            path = new TextView(getContext());
            column.addView(path);
            ListView list = new ListView(getContext());
            names = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
            list.setAdapter(names);
            list.setOnItemClickListener((adapter, view, position, id) -> open(position));
            column.addView(list);
        }

        public Connection getConnection() {
            return connection;
        }

        public void refresh() {
            if (manager != null) {
                manager.ls();
            }
        }

        /**
         * Position 0 is the ".." entry. Any other position maps to items[position - 1]. For
         * example, with names "..", "etc/", "x", a tap on position 2 opens item "x".
         */
        private void open(int position) {
            if (position == 0) {
                manager.cd("..");
            } else if (items.get(position - 1).isDirectory()) {
                manager.cd(items.get(position - 1).getPath());
            } else if (SftpFragment.this instanceof TerminalCommandListener) {
                ((TerminalCommandListener) SftpFragment.this)
                        .startSessionWithCommand("vim " + items.get(position - 1).getPath() + "; exit", tabId);
            }
        }

        @Override
        public void onConnected(BaseSftpManager manager) {
            // The manager is kept before the listener is set, so refresh and taps have a target
            // once results start arriving.
            this.manager = manager;
            if (loading != null) {
                // Posted through the path view, so the dismiss runs on the main thread whatever
                // thread the connector calls back on.
                path.post(() -> loading.dismiss(getChildFragmentManager()));
            }
            // The listener must be set before the home path is requested, or the path and listing
            // replies would not reach this panel.
            manager.setSftpActionListener(this);
            manager.requestHomePath();
        }

        @Override
        public void onDisconnected() {
            manager = null;
        }

        @Override
        public void onConnectionFailed(String message) {
            // Posted to the main thread, because this callback is not on the listener contract
            // that promises main-thread delivery.
            path.post(() -> path.setText(message));
        }

        @Override
        public void onPathChanged(String folder) {
            path.setText(folder);
        }

        @Override
        public void onListed(List<FileSystemItem> listed) {
            // Items and names are rebuilt together, keeping the offset of one that open relies on.
            items.clear();
            items.addAll(listed);
            names.clear();
            names.add("..");
            for (FileSystemItem item : listed) {
                // Folders get a trailing "/" so they can be told apart from files in the plain
                // list.
                names.add(item.getName() + (item.isDirectory() ? "/" : ""));
            }
            // Lets a terminal-hosting subclass know that a panel has finished listing.
            if (SftpFragment.this instanceof TerminalCommandListener) {
                ((TerminalCommandListener) SftpFragment.this).onPanelsRefreshed();
            }
        }

        @Override
        public void onFailed(String message) {
            path.setText(message);
        }
    }
}
