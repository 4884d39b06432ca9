/*
 * Starts a terminal session from the SFTP browser shown inside the terminal screen. When a command
 * is requested for a file in one of the two panels, it picks that panel's source and looks for a
 * live terminal connection to the same host, falling back to the source's own connection. It then
 * clones that connection, attaches the command and a shortened SFTP command with edit flags, and
 * opens a terminal session with it. From onStart to onStop the fragment is registered on the event
 * bus, and it forwards permission result events to onRequestPermissionsResult.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.callbacks.TerminalCommandListener;
import com.server.auditor.ssh.client.utils.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;

public class SftpTerminalFragment extends SftpFragment implements TerminalCommandListener {

    @Override
    protected boolean isOpenedFromTerminal() {
        // Always true, telling the base class that this fragment is opened from the terminal.
        return true;
    }

    // Reduces the command to its action and the last path segment of its first argument.
    private String buildSftpCommand(String command) {
        // Example: "vim /home/user/notes.txt; exit" loses its "; exit" and splits into "vim" and
        // "/home/user/notes.txt". The last path segment is "notes.txt", so the result is "vim
        // notes.txt".
        String sftpCommand = command.replace("; exit","");
        String[] sftpCommandArray = sftpCommand.split(" ");
        String action = sftpCommandArray[0];
        // The command needs a space, or index 1 is out of range. With a trailing slash, split
        // drops the trailing empty strings, so "/var/log/" yields "log".
        String[] pathParts = sftpCommandArray[1].split("/");
        String path = pathParts[pathParts.length - 1];

        return action + " " + path;

    }

    @Override
    public void startSessionWithCommand(String command, int sourceTabId) {
        // Tab 0 selects the session panel's source and tab 1 the other source; any other id leaves
        // activeSource as it was.
        switch (sourceTabId) {
            case 0: {
                activeSource = sessionSource;
                break;
            }
            case 1:
                activeSource = otherSource;
                break;
        }

        Connection connection = activeSource.getConnection();
        ActiveConnection activeTerminalConnection = null;

        // Entries with no host id are skipped; a match means the entry's host id equals the
        // connection id.
        for(ActiveConnection activeConnection: SessionManager
                .getInstance().getActiveTerminalConnection()) {
            if (activeConnection.getHostId() != null
                    && activeConnection.getHostId().equals(connection.getId())) {
                activeTerminalConnection = activeConnection;
                break;
            }
        }

        // Falls back to the selected source's own connection when no live terminal connection
        // matches the host.
        Connection activeTerminalConnectionClone = activeTerminalConnection != null ?
                activeTerminalConnection.cloneConnection() : connection.cloneConnection();
        // The full command becomes a startup snippet with id -1 only when SSH properties exist;
        // the shortened SFTP command and edit flags are set in every case.
        if (activeTerminalConnectionClone.getSshProperties() != null) {
            activeTerminalConnectionClone.getSshProperties()
                    .setStartupSnippet(new SnippetItem(command, -1L));
        }
        String sftpCommand = buildSftpCommand(command);
        activeTerminalConnectionClone.setSftpCommand(sftpCommand);
        activeTerminalConnectionClone.setSftpEdit(true);
        activeTerminalConnectionClone.setQuickSftpEdit(true);
        startingTerminal = true;
        TerminalConnectionManager.startTerminalSession(this.getActivity(),
                activeTerminalConnectionClone);
    }

    @Override
    public void refreshPanels() {
        leftPanel.refresh();
        rightPanel.refresh();
    }

    @Override
    public void onPanelsRefreshed() {
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return contentView != null && contentView.canScrollHorizontally(direction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startingTerminal = false;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Expects the menu built by the base class to contain the close-all item, since findItem
        // gives null otherwise.
        MenuItem closeSftp = menu.findItem(R.id.close_all_sftp);
        closeSftp.setVisible(false);
    }

    @Subscribe
    public void onPermissionResult(SftpPermissionResultEvent permissionResultEvent) {
        onRequestPermissionsResult(permissionResultEvent.getRequestCode(),
                permissionResultEvent.getPermissions(), permissionResultEvent.getGrantResults());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts until onStop, so onPermissionResult receives events only while the
        // fragment is started.
        EventBusHelper.getInstance().register(this);
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        EventBusHelper.getInstance().post(new TerminalActivity.ShowTabsEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHelper.getInstance().unregister(this);
    }
}
