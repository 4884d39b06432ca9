/*
 * Builds one terminal session for a saved connection and reports its life to the caller's
 * callback, an event bus and the session storage service. Local and telnet connections just pick a
 * transport creator, while ssh ones first pass validation and may stop to ask the user for a host
 * chain. The user's answers come back through the result listener from retryListener, which calls
 * createTerminalSession again under the same id with a changed copy of the connection. A state
 * listener on the session ties its connect, disconnect and failure to the ssh options, the
 * callback and ended().
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.sessions.SshTerminalSession;
import com.server.auditor.ssh.client.ssh.sessions.common.base.SessionTransportCreator;
import com.server.auditor.ssh.client.ssh.sessions.terminal.TerminalSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.transports.local.LocalShellConnectionFactory;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.listeners.TerminalOutputListener;
import com.valmenex.terminal.logging.SessionLogUtil;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.sessions.common.types.SessionType;
import com.valmenex.terminal.transport.telnet.TelnetTransport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Opens terminal sessions: a local shell, telnet, or an ssh shell, which first checks the
 * credentials and asks for a host chain the host is reached through.
 */
public final class TerminalSessionHelper extends SessionHelper<TerminalSession> {

    private static final String TAG = "TerminalSessionHelper";
    /**
     * Receives a line at each session creation and each end, keyed by session id; the setter lets
     * several helpers append to one shared builder.
     */
    private StringBuilder sessionsRaceLogger = new StringBuilder();

    public void setSessionsRaceLogger(StringBuilder sessionsRaceLogger) {
        this.sessionsRaceLogger = sessionsRaceLogger;
    }

    public void createTerminalSession(Connection connection, SshTerminalSession config, int sessionId,
                                      SessionConnectionCallback callback, boolean enableLogging) {
        SessionStorageService service = SessionManager.getInstance().mSessionStorageService;
        SessionLogUtil.appendLog(sessionsRaceLogger, TAG, "createTerminalSession " + sessionId);
        SessionTransportCreator creator;
        // Stays null for local and telnet sessions, so the state listener skips every ssh options
        // call for them.
        SshOptions sshOptions = null;
        switch (connection.getType()) {
            case local:
                String shell = connection.getLocalProperties().getShellPath();
                // Uses the connection's shell path, or the path from the string resource when none
                // is set, and starts the shell with the argument -i.
                creator = new LocalShellConnectionFactory(shell != null ? shell
                        : TermiusApplication.getTermiusAppContext().getString(R.string.path_local_sh_hint), "-i");
                break;
            case telnet:
                // The transport is only built when the factory calls the creator.
                creator = () -> new TelnetTransport(connection.getHost(), connection.getTelnetProperties().getPort());
                break;
            default:
                sshOptions = new SshOptions(connection, retryListener(connection, config, sessionId, callback,
                        enableLogging), service.mInfoActivityController, sessionId, false, enableLogging);
                // When validation refuses, no session is made and this call ends here.
                if (!validateLibTermiusConnection(connection, sshOptions)) {
                    return;
                }
                SshProperties ssh = connection.getSafeSshProperties();
                ChainingHost chain = AppFactory.getInstance().getChainHostsDBAdapter()
                        .getChainHostAppModelByConfigId(ssh.getDbId());
                // Asks for the chain only on the first pass. After the chain connects,
                // onChainConnected retries with hostChainSessionId set, so the second pass skips
                // this prompt instead of asking again.
                if (ssh.getHostChainSessionId() == null && chain != null && !chain.getHostList().isEmpty()) {
                    sshOptions.onPromptHostChain(chain);
                    return;
                }
                // The interval has to be on the options before the shell creator builds a client
                // from them.
                sshOptions.setKeepAliveInterval(new KeepAliveSettings(AppFactory.getInstance().getPreferences())
                        .getKeepAliveInterval());
                ShellTransportCreator shellCreator = new ShellTransportCreator(connection.getUri(), ssh.getIdentity());
                shellCreator.setSshOptions(sshOptions);
                // The pty is always typed xterm and sized from the same columns and rows as the
                // factory below.
                shellCreator.setPtyOptions(new PtyOptions("xterm", config.getColumns(), config.getRows()));
                creator = shellCreator;
                break;
        }
        TerminalSessionFactory factory = new TerminalSessionFactory(sessionId, service, config.getColumns(),
                config.getRows(), config.getCellWidth(), config.getCellHeight(),
                enableLogging ? sessionLog(sessionId) : null, creator);
        factory.setTitle(config.getTitle());
        factory.setHistorySize(config.getHistorySize());
        factory.setSessionType(SessionType.Terminal);
        TerminalSession session = (TerminalSession) factory.create();
        // sshOptions is assigned more than once, so the anonymous listener needs this final copy.
        SshOptions options = sshOptions;
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                if (options != null) {
                    // Pending questions for this attempt are dropped before the caller hears of
                    // the connect.
                    options.onSuccess();
                }
                callback.onSessionConnected(session);
                EventBusHelper.getInstance().post(new SessionConnectedEvent(SessionType.Terminal, sessionId));
                service.updateNotification(sessionId);
                notifyConnectionsChanged();
            }

            @Override
            public void onDisconnect() {
                // Storage and events are cleaned up before the options are unlocked and the
                // callback is told.
                ended(connection, sessionId);
                if (options != null) {
                    options.unlock();
                }
                callback.onSessionDisconnected(session);
            }

            @Override
            public void onFailed(Exception e) {
                ended(connection, sessionId);
                if (options != null) {
                    // The failure shown to the user is the session's whole log text.
                    options.onFailed(session.getSessionLogger().getLog());
                }
                callback.onSessionConnectFailed(sessionId);
            }

            @Override
            public void onMetadataUpdate() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
        // Connecting only after the listener is set means no state change can go unheard.
        session.connect();
    }

    /**
     * Shared by disconnect and failure. It removes the session from storage, closes the host chain
     * session this connection went through, if any, and posts the disconnected event.
     */
    private void ended(Connection connection, int sessionId) {
        SessionLogUtil.appendLog(sessionsRaceLogger, TAG, "ended " + sessionId);
        SessionStorageService service = SessionManager.getInstance().mSessionStorageService;
        if (service != null) {
            service.removeTerminalSession(sessionId);
        }
        Integer chain = connection.getSafeSshProperties().getHostChainSessionId();
        if (chain != null) {
            SessionManager.getInstance().closeHostChainSession(chain);
        }
        EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.Terminal, sessionId));
        notifyConnectionsChanged();
    }

    /**
     * Appends the session's output to files/logs/session-ID.log.
     */
    private static TerminalOutputListener sessionLog(int sessionId) {
        // Each write opens the file in append mode and closes it again, so the log survives
        // between writes. A write that throws IOException loses only that text.
        File log = new File(new File(TermiusApplication.getTermiusAppContext().getFilesDir(), "logs"),
                "session-" + sessionId + ".log");
        log.getParentFile().mkdirs();
        return text -> {
            try (FileWriter writer = new FileWriter(log, true)) {
                writer.write(text);
            } catch (IOException ignored) {
            }
        };
    }

    /**
     * The user's answers reconnect under the same id, with a changed copy of the connection.
     */
    private SshOptions.LibTermiusResultListener retryListener(Connection connection, SshTerminalSession config,
                                                              int sessionId, SessionConnectionCallback callback,
                                                              boolean enableLogging) {
        // Every answer passes through reconnect, which updates the active connection record first
        // and then rebuilds the session with the same id, config, callback and logging flag.
        return new SshOptions.LibTermiusResultListener() {
            private void reconnect(Connection changed) {
                SessionManager.getInstance().updateActiveConnection(sessionId, new ActiveConnection(changed));
                createTerminalSession(changed, config, sessionId, callback, enableLogging);
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int port) {
                // The change is made on a clone, so the connection that onRetry reuses is left
                // untouched.
                Connection through = connection.cloneConnection();
                through.setHost("127.0.0.1");
                through.getSafeSshProperties().setPort(port);
                through.getSafeSshProperties().setHostChainSessionId(hostChainSessionId);
                reconnect(through);
            }

            @Override
            public void onCancel() {
                // A cancel removes the session from storage without calling ended(), so no
                // disconnected event is posted.
                SessionStorageService service = SessionManager.getInstance().mSessionStorageService;
                if (service != null) {
                    service.removeTerminalSession(sessionId);
                }
                callback.onSessionConnectFailed(sessionId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean shouldUseMosh) {
                Connection changed = connection.cloneConnection();
                updateConnectionByType(changed, connectionType, shouldUseMosh);
                reconnect(changed);
            }

            @Override
            public void onRetry(Integer hostChainSessionId) {
                // The passed chain id is ignored, and the original connection is used unchanged.
                reconnect(connection);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                reconnect(getClonedConnection(identity, connection));
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                Connection changed = connection.cloneConnection();
                // The passphrase is set on the clone's key, and the retry's client signs in with
                // it.
                changed.getSafeSshProperties().getSshKey().setPassphrase(passphrase);
                reconnect(changed);
            }
        };
    }
}
