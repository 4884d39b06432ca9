/*
 * Starts terminal sessions for saved connections, opens the terminal screen for a session, and
 * sends port-knock sequences to a host. The public start methods all funnel into the private
 * startTerminalSession, which merges group settings, fills in default ports and calls
 * allocateNewSessionIdAndConnect. That method gets a session id and the stored connection from the
 * SessionManager singleton, then hands a new SshTerminalSession and a SessionCreatedListener to
 * it. When the session connects, the listener updates the host's database record, logs analytics,
 * types any startup snippet, may switch autocomplete on and opens TerminalActivity. Per-session
 * state lives in SessionManager, keyed by the session id: the active connection and the startup
 * snippet's result record, which the listener reads back later.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valmenex.terminal.events.AutoCompleteEnabledEvent;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.events.SessionsChangedEvent;
import com.server.auditor.ssh.client.portknocking.KnockPort;
import com.server.auditor.ssh.client.portknocking.PingKnockPort;
import com.server.auditor.ssh.client.portknocking.PortKnocker;
import com.server.auditor.ssh.client.portknocking.TcpKnockPort;
import com.server.auditor.ssh.client.portknocking.UdpKnockPort;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.ssh.OnSessionCreatedListener;
import com.server.auditor.ssh.client.ssh.sessions.SshTerminalSession;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.server.auditor.ssh.client.utils.DateUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.groups.GroupTypeResolver;
import com.server.auditor.ssh.client.utils.groups.SshGroupConfigMerger;
import com.server.auditor.ssh.client.utils.groups.TelnetGroupConfigMerger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TerminalConnectionManager {

    /**
     * Used by startTerminalSession when a connection's SSH or Telnet port is null or 0.
     */
    public static final int DEFAULT_SSH_PORT = 22;
    public static final int DEFAULT_TELNET_PORT = 23;

    /**
     * Returns the allocated session id even when no connection is found for it, in which case
     * nothing is connected and no snippet record is made.
     */
    private static int allocateNewSessionIdAndConnect(Context context,
                                                      Connection connection,
                                                      boolean enableLogging,
                                                      boolean isSftpEdit,
                                                      boolean isQuickSftpEdit,
                                                      String sftpCommand,
                                                      boolean isOnlySnippet) {
        final DisplayMetrics densityDisplay = context.getResources().getDisplayMetrics();

        final int sessionId = SessionManager.getInstance()
                .allocateNextTerminalSessionId(connection);

        // The SFTP settings below go on the connection stored under the new id, which is the
        // object the session and the listener then use.
        final Connection destination = SessionManager.getInstance()
                .getActiveConnection(sessionId);

        if (destination != null) {

            destination.setSftpCommand(sftpCommand);
            destination.setSftpEdit(isSftpEdit);
            destination.setQuickSftpEdit(isQuickSftpEdit);

            // Scaled density comes from the caller's display metrics; the session also receives
            // the default shared preferences and the app's assets.
            final SshTerminalSession terminalSession = new SshTerminalSession(
                    PreferenceManager.getDefaultSharedPreferences(context),
                    context.getResources().getAssets(),
                    destination,
                    densityDisplay.scaledDensity);

            SessionManager.getInstance()
                    .connectTerminalSession(
                            destination,
                            terminalSession,
                            sessionId,
                            new SessionCreatedListener(context, destination, sessionId, isOnlySnippet),
                            enableLogging);

            // Local connections read their startup snippet from their local properties and every
            // other type reads it from its SSH properties, so a connection without SSH properties
            // gets no snippet record here.
            final ConnectionProperties connectionProperties = destination.getType() == ConnectionType.local
                    ? destination.getLocalProperties() : destination.getSshProperties();

            // An empty result record is stored ahead of time under the session id, because the
            // result listener set up in startSnippet only writes an exit code when it finds a
            // record for that id.
            if (connectionProperties != null && connectionProperties.getStartupSnippet() != null) {
                final SnippetExecutionResult snippetExecutionResult = new SnippetExecutionResult();
                snippetExecutionResult.setSessionId(sessionId);

                SessionManager.getInstance().putSnippetExecutionResult(sessionId, snippetExecutionResult);
            }
        }

        return sessionId;
    }

    /**
     * For an SSH host whose SSH config id has a stored chain with at least one entry, returns the
     * first host of that chain; any other host, including null, comes back unchanged.
     */
    private static Host getFirstHostIfTargetIsJump(Host host) {
        if (host != null && host.getType() == ConnectionType.ssh) {
            final ChainingHost model = AppFactory.getInstance()
                    .getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(host.getSafeSshProperties().getDbId());

            if (model != null && model.getHostList().size() > 0) {
                return model.getHostList().get(0);
            }
        }

        return host;
    }

    /**
     * Only a Host with a group is changed; a resolved group type outside the three cases below
     * leaves the host as it is, and mixed groups get both SSH and Telnet settings merged.
     */
    public static void mergeGroupConfig(Connection connection) {
        if (connection instanceof Host) {
            final Host host = (Host) connection;
            if (host.getGroup() != null) {
                switch (GroupTypeResolver.resolve(host.getGroup().getIdInDatabase())) {
                    case ssh:
                        SshGroupConfigMerger.merge(host);
                        break;
                    case telnet:
                        TelnetGroupConfigMerger.merge(host);
                        break;
                    case both_ssh_telnet:
                        SshGroupConfigMerger.merge(host);
                        TelnetGroupConfigMerger.merge(host);
                        break;
                }
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing TerminalActivity forward instead of stacking a
     * new copy; the session id travels in the "parameter_history" extra, and the empty bundle adds
     * nothing.
     */
    public static void openActiveTerminalSession(Context context, int sessionId) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extras = new Bundle();
        intent.putExtra("parameter_history", sessionId).putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Reopens the first active session whose host id equals the connection's id; if none matches,
     * including when the connection's id is null, a new session is started instead.
     */
    public static void openLastActiveTerminalSession(Context context, Connection connection) {
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveTerminalConnection()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                openActiveTerminalSession(context, (int) activeConnection.getId());
                return;
            }
        }
        startTerminalSession(context, connection);
    }

    /**
     * Ports are a comma list of "port" or "port:protocol" pieces; for example "7000,
     * 8000:udp,9000:P" knocks TCP 7000, UDP 8000, then ping 9000, in that order, at the address of
     * the first chain host when the target is reached through a chain.
     */
    public static void portKnocking(Host host, String ports, PortKnocker.Callback listener) {
        final Host jumpHost = getFirstHostIfTargetIsJump(host);

        final PortKnocker knocker = new PortKnocker(jumpHost.getHost());
        final List<KnockPort> portList = new ArrayList<>();

        for (String item : ports.split(",")) {
            final String[] portProtocol = item.split(":");
            // A piece like "::" splits to an empty array and is skipped, as is a blank piece such
            // as in "7000,,8000" or "7000, ".
            if (portProtocol.length > 0 && !portProtocol[0].trim().isEmpty()) {
                // A non-numeric port such as "abc" makes parseInt throw NumberFormatException out
                // of this method before anything is knocked.
                final int port = Integer.parseInt(portProtocol[0].trim());
                // Protocol matching ignores case; a piece with more than one colon, such as
                // "7000:UDP:x", is not length 2 and so falls to the plain TCP branch.
                if (portProtocol.length == 2) {
                    final String protocol = portProtocol[1].trim();
                    if (protocol.equalsIgnoreCase("TCP")) {
                        portList.add(new TcpKnockPort(port));
                    } else if (protocol.equalsIgnoreCase("UDP")) {
                        portList.add(new UdpKnockPort(port));
                    } else if (protocol.equalsIgnoreCase("P")) {
                        portList.add(new PingKnockPort(port));
                    } else {
                        // One unknown protocol, e.g. "7000:XYZ", abandons the whole list: nothing
                        // is knocked and the listener is told so.
                        if (listener != null) {
                            listener.onKnockFinished(false);
                        }
                        return;
                    }
                } else {
                    portList.add(new TcpKnockPort(port));
                }
            }
        }
        // An empty list, e.g. from an input of only commas, is still passed to the knocker.
        knocker.knock(listener, portList.toArray(new KnockPort[portList.size()]));
    }

    /**
     * Plain host connect: no session logging, no creation listener, not snippet-only.
     */
    public static void startHostTerminalSession(Context context,
                                                Connection connection) {
        startTerminalSession(context, connection, false, null, false);
    }

    /**
     * Same as startHostTerminalSession but with session logging switched on.
     */
    public static void startHostTerminalSessionWithLogs(Context context,
                                                        Connection connection) {
        startTerminalSession(context, connection, true, null, false);
    }

    /**
     * isOnlySnippet changes only which analytics event the listener logs once the session
     * connects.
     */
    public static void startSnippetTerminalSession(Context context,
                                                   Connection connection,
                                                   OnSessionCreatedListener listener,
                                                   boolean isOnlySnippet) {
        startTerminalSession(context, connection, false, listener, isOnlySnippet);
    }

    public static void startTerminalSession(Context context,
                                            Connection connection) {
        startTerminalSession(context, connection, null);
    }

    public static void startTerminalSession(Context context,
                                            Connection connection,
                                            OnSessionCreatedListener listener) {
        startTerminalSession(context, connection, false, listener, false);
    }

    /**
     * Group settings are merged first so that the port defaults below fill only ports still
     * missing after the merge.
     */
    private static void startTerminalSession(Context context,
                                             Connection connection,
                                             boolean isLoggingEnabled,
                                             OnSessionCreatedListener listener,
                                             boolean isOnlySnippet) {
        mergeGroupConfig(connection);

        // A null or 0 port becomes 22; a set port such as 2222 is kept. The Telnet check below
        // does the same with 23.
        if (connection.getSshProperties() != null &&
                (connection.getSshProperties().getPort() == null || connection.getSshProperties().getPort() == 0)) {
            connection.getSshProperties().setPort(DEFAULT_SSH_PORT);
        }

        if (connection.getTelnetProperties() != null &&
                (connection.getTelnetProperties().getPort() == null || connection.getTelnetProperties().getPort() == 0)) {
            connection.getTelnetProperties().setPort(DEFAULT_TELNET_PORT);
        }

        final int sessionId = allocateNewSessionIdAndConnect(
                context,
                connection,
                isLoggingEnabled,
                connection.isSftpEdit(),
                connection.isQuickSftpEdit(),
                connection.getSftpCommand(),
                isOnlySnippet
        );

        // The listener receives the id as soon as the connect call returns, before the connection
        // is established, and even if no connection was found for the id.
        if (listener != null) {
            listener.onSessionCreated(sessionId);
        }
    }

    /**
     * Connection callback for one session; it holds the stored connection, the caller's context
     * and the session id given at creation, and uses them when the connect result arrives.
     */
    private final static class SessionCreatedListener implements SessionConnectionCallback {
        private final Connection mConnection;
        private final Context mContext;
        private final int mSessionId;
        private boolean mIsOnlySnippet;

        private SessionCreatedListener(Context context, Connection connection, int sessionId, boolean isOnlySnippet) {
            mConnection = connection;
            mContext = context;
            mSessionId = sessionId;
            mIsOnlySnippet = isOnlySnippet;
        }

        /**
         * Types the startup snippet only when the user is logged in, autocomplete is available,
         * and the snippet has a non-empty script.
         */
        private void startSnippet(final TerminalSession terminalSession,
                              final ConnectionProperties connectionProperties) {
            if (AppInstance.getInstance().isUserLoggedIn() && AppInstance.getInstance().isAutoCompleteAvailable() &&
                    connectionProperties != null) {
                final SnippetItem snippetItem = connectionProperties.getStartupSnippet();
                if (snippetItem != null && !TextUtils.isEmpty(snippetItem.getScript())) {
                    // The session's result string becomes the exit code when it is all digits, so
                    // "0" gives 0, while "", "-1" or "ok" give Integer.MIN_VALUE; the updated
                    // record is stored again under the same session id.
                    terminalSession.setResultListener(result -> {
                        final SnippetExecutionResult snippetExecutionResult = SessionManager.getInstance()
                                .getSnippetExecutionResult(mSessionId);
                        if (snippetExecutionResult != null) {
                            if (!TextUtils.isEmpty(result) && TextUtils.isDigitsOnly(result)) {
                                snippetExecutionResult.setExitCode(Integer.valueOf(result));
                            } else {
                                snippetExecutionResult.setExitCode(Integer.MIN_VALUE);
                            }
                            SessionManager.getInstance().putSnippetExecutionResult(mSessionId, snippetExecutionResult);
                        }
                    });

                    // With execute set, a trailing newline makes the shell run the script;
                    // otherwise the text is left typed at the prompt for the user.
                    if (snippetItem.isExecute()) {
                        terminalSession.write(snippetItem.getScript() + '\n');
                    } else {
                        terminalSession.write(snippetItem.getScript());
                    }
                }
            }
        }

        /**
         * A failed connect still stamps the saved host's interaction date, but leaves its use
         * counter and recent-connection date alone.
         */
        @Override
        public void onSessionConnectFailed(int sessionId) {
            final HostsDBAdapter adapter = AppFactory.getInstance().getHostDBAdapter();
            if (mConnection.getHostId() != null) {
                HostDBModel model = adapter.getItemByLocalId(mConnection.getHostId());
                if (model != null) {
                    model.setInteractionDate(DateUtils.toTimestamp(new Date()));
                    adapter.editByLocalId(model.getIdInDatabase(), model.toContentValues());
                }
            }
        }

        /**
         * Connections with no host id skip the database update and the SessionsChangedEvent; the
         * terminal handling below still runs for them.
         */
        @Override
        public void onSessionConnected(SessionHandle sessionHandle) {
            final HostsDBAdapter adapter = AppFactory.getInstance().getHostDBAdapter();
            if (mConnection.getHostId() != null) {
                HostDBModel model = adapter.getItemByLocalId(mConnection.getHostId());
                if (model != null) {
                    model.setRecentConnectionDate(DateUtils.toTimestamp(new Date()));
                    // Counts successful connections; the recent-connection and interaction dates
                    // are set from separate Date objects taken moments apart.
                    model.setUseCounter(model.getUseCounter() + 1);
                    model.setInteractionDate(DateUtils.toTimestamp(new Date()));
                    adapter.editByLocalId(model.getIdInDatabase(), model.toContentValues());
                    EventBusHelper.getInstance().post(new SessionsChangedEvent());
                }
            }

            // Telnet never changes this, so a Telnet session always opens the terminal and types
            // no startup snippet.
            boolean needShowTerminal = true;
            switch (mConnection.getType()) {
                case local:
                    if (!mIsOnlySnippet) {
                        Analytics.getInstance().logEventWithProperty("Connection Established", "Type", "Local");
                    }
                    startSnippet((TerminalSession) sessionHandle, mConnection.getLocalProperties());
                    needShowTerminal = mConnection.getLocalProperties().isNeedShowTerminal();
                    break;
                case ssh:
                    if (!mIsOnlySnippet) {
                        String type = "SSH";
                        if (mConnection.getSshProperties() != null) {
                            if (mConnection.getSshProperties().isUseMosh()) {
                                type = "Mosh";
                            } else if ((mConnection.getSshProperties().isIsPortForwarding() != null)
                                    && mConnection.getSshProperties().isIsPortForwarding()) {
                                type = "PortForwarding";
                            }
                        }
                        Analytics.getInstance().logEventWithProperty(
                                "Connection Established",
                                "Type",
                                type);
                    } else{
                        // A snippet-only SSH session is logged as "Snippet", while a snippet-only
                        // local or Telnet session logs no event at all.
                        Analytics.getInstance().logEventWithProperty(
                                "Connection Established",
                                "Type",
                                "Snippet");
                    }
                    // The handle is cast to TerminalSession, so this path relies on the connected
                    // handle being a terminal session.
                    startSnippet((TerminalSession) sessionHandle, mConnection.getSshProperties());
                    needShowTerminal = mConnection.getSshProperties().isNeedShowTerminal();
                    break;
                case telnet:
                    if (!mIsOnlySnippet) {
                        Analytics.getInstance().logEventWithProperty("Connection Established", "Type", "Telnet");
                    }
                    break;
            }

            // The "enable for new connection" setting counts as on when it has never been saved,
            // so autocomplete is switched on by default.
            if (AppInstance.getInstance().isAutoCompleteAvailable()) {
                final SharedPreferences sharedPreferences = AppFactory.getInstance().getPreferences();
                if (sharedPreferences.getBoolean(
                        mContext.getString(R.string.settings_key_enable_ac_for_new_connection), true)) {

                    // Stores the Pressed state's ordinal, so reordering the AutocompleteState
                    // values would change what this saved number means.
                    sharedPreferences.edit()
                            .putInt("key_autocomplete_state",
                                    KeyTextView.AutocompleteState.Pressed.ordinal())
                            .apply();

                    EventBusHelper.getInstance().post(new AutoCompleteEnabledEvent());
                }
            }

            // Opens the terminal in the same way as openActiveTerminalSession, using the session
            // id held by this listener.
            if (needShowTerminal) {
                Bundle extras = new Bundle();
                Intent intent = new Intent(mContext, TerminalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("parameter_history", mSessionId).putExtras(extras);
                mContext.startActivity(intent);
            }
        }

        /**
         * Disconnects need nothing here, so no database or UI update is made for them.
         */
        @Override
        public void onSessionDisconnected(SessionHandle sessionHandle) {
            //ignore event
        }
    }
}
