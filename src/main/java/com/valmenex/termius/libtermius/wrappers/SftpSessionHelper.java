/*
 * Creates, connects and tears down SFTP file-system sessions, which are kept in the session
 * storage service's map keyed by an int session id. createSftpSession validates the connection,
 * applies keep-alive settings and builds a transport. It then either prompts for a host chain and
 * stops, or creates a session and passes it to connectSFTPSession, which installs a state listener
 * and starts connecting. The result listener calls createSftpSession again with an adjusted
 * connection after a chain connects, an identity or passphrase is supplied, or a retry is asked
 * for. The disconnect and failure paths drop the map entry, post a disconnected event and tell the
 * caller.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.sessions.common.types.SessionType;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.utils.ConnectionUris;
import com.server.auditor.ssh.client.utils.EventBusHelper;

import kotlin.jvm.internal.Intrinsics;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Class for managing SFTP-connections
 */
public final class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    /**
     * The listener is attached before connect() is called, so state changes raised by the
     * connection attempt reach it.
     */
    private void connectSFTPSession(final Connection connection,
                                    final SessionConnectionCallback onSessionCreatedListener,
                                    final SshOptions sshOptions, final FileSystemSession session) {
        session.setOnSessionStateChangedListener(new SessionStateListener() {

            @Override
            public void onConnect() {
                sshOptions.onSuccess();
                onSessionCreatedListener.onSessionConnected(session);

            }

            @Override
            public void onDisconnect() {
                // Order on disconnect: drop the map entry and refresh the notification, close the
                // host chain session this connection ran through (if any), broadcast the event,
                // unlock the options, and only then notify the caller.
                removeSftpSession(connection.getId(), true);
                if (connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager.getInstance().closeHostChainSession(
                            connection.getSafeSshProperties().getHostChainSessionId());
                }
                // The long connection id is cast to int for the event, matching the int keys used
                // by the session map.
                EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem,
                        (int) connection.getId()));
                sshOptions.unlock();
                onSessionCreatedListener.onSessionDisconnected(session);
            }

            @Override
            public void onFailed(Exception e) {
                // Unlike onDisconnect, the failure path closes no host chain session; it passes
                // the session's own log to the options and reports failure code 1.
                removeSftpSession(connection.getId(), true);
                EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem,
                        (int) connection.getId()));
                sshOptions.onFailed(session.getSessionLogger().getLog());
                onSessionCreatedListener.onSessionConnectFailed(1);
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
        session.connect();
    }


    /**
     * sessionId names the storage slot that holds the active connection and the session. Every
     * retry path below calls this method again with the same sessionId and callback.
     */
    public final void createSftpSession(final Connection connection, final int sessionId,
                                        final SessionConnectionCallback onSessionCreatedListener) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(onSessionCreatedListener, "onSessionCreatedListener");
        SshOptions.LibTermiusResultListener libTermiusListener =
                new SshOptions.LibTermiusResultListener() {

                    @Override
                    public void onChainConnected(Integer hostChainSessionId, int port) {

                        ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                        clonedConnection.getSafeSshProperties().setHostChainSessionId(hostChainSessionId);
                        clonedConnection.setHost("127.0.0.1");
                        clonedConnection.getSafeSshProperties().setPort(port);
                        SessionStorageService sessionStorageService =
                                SessionManager.getInstance().mSessionStorageService;
                        // The stored active connection is replaced by the clone, so later lookups
                        // for this sessionId see the chained address.
                        sessionStorageService.updateActiveConnection(sessionId,
                                clonedConnection);

                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }

                    @Override
                    public void onCancel() {
                        // The session may be null if cancel comes before any session was stored;
                        // disconnectSftpSession then still removes the key and refreshes the
                        // notification.
                        FileSystemSession session = SessionManager.getInstance()
                                .getLibTermiusSftpSession(sessionId);
                        onSessionCreatedListener.onSessionDisconnected(session);
                        disconnectSftpSession(sessionId, true);
                    }

                    @Override
                    public void onConnectionTypeSelected(ConnectionType connectionType,
                                                         boolean shouldReconnect) {

                    }

                    @Override
                    public void onRetry(Integer hostChainSessionId) {
                        // A retry reuses the connection as first passed in and ignores the given
                        // hostChainSessionId.
                        createSftpSession(connection, sessionId,
                                onSessionCreatedListener);
                    }

                    @Override
                    public void onSetIdentity(Identity identity) {
                        // Unlike the chain and passphrase paths, the connection with the new
                        // identity is not written back to session storage.
                        Connection clonedConnection = getClonedConnection(identity, connection);
                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }

                    @Override
                    public void onSetPassphrase(String passphrase) {
                        ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                        clonedConnection.getSafeSshProperties().getSshKey().setPassphrase(passphrase);
                        SessionStorageService sessionStorageService =
                                SessionManager.getInstance().mSessionStorageService;
                        sessionStorageService.updateActiveConnection(sessionId,
                                clonedConnection);
                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }
                };
        SshOptions sshOptions = new SshOptions(connection, libTermiusListener,
                SessionManager.getInstance().mSessionStorageService.mInfoActivityController,
                sessionId, false, false);
        // On failed validation nothing is built and no callback is invoked here.
        if (!validateLibTermiusConnection(connection, sshOptions)) return;

        KeepAliveSettings settings =
                new KeepAliveSettings(AppFactory.getInstance().getPreferences());
        // Keep-alive values are read from the app preferences on every call, so a repeated attempt
        // picks up changed settings.
        sshOptions.setKeepAliveInterval(settings.getKeepAliveInterval());
        sshOptions.setKeepAliveWantReply(settings.getKeepAliveWantReply());
        String user = connection.getSafeSshProperties().getUser();
        String host = connection.getHost();
        URI uri = ConnectionUris.createSshUri(user, host, connection.getSafeSshProperties().getPort());
        Authentication auth = connection.getSafeSshProperties().getIdentity();
        SftpTransportCreator transportCreator = new SftpTransportCreator(uri, auth);
        transportCreator.setSshOptions(sshOptions);
        transportCreator.setProxy(connection.getSafeSshProperties().getProxy());
        // Without an established chain session, ask for the host chain configured for this host first
        if (connection.getSafeSshProperties().getHostChainSessionId() == null) {
            ChainHostsDBAdapter chainHostsDBAdapter = AppFactory.getInstance().getChainHostsDBAdapter();
            // The lookup uses getSshProperties, not the safe variant used elsewhere, keyed by the
            // SSH config's database id.
            ChainingHost chainHost = chainHostsDBAdapter.getChainHostAppModelByConfigId(
                    connection.getSshProperties().getDbId());
            // Only a non-empty chain stops this call; the chosen chain comes back through
            // onChainConnected, which calls this method again.
            if (chainHost != null && !chainHost.getHostList().isEmpty()) {
                sshOptions.onPromptHostChain(chainHost);
                return;
            }
        }

        FileSystemSessionCreator libTermiusCreator = new FileSystemSessionCreator(connection.getId(),
                SessionManager.getInstance().mSessionStorageService,
                transportCreator);

        FileSystemSession session = null;

        try {
            // On any exception the event is posted, a localized failure message goes to the
            // options, failure code 1 reaches the caller and the exception is logged; session
            // stays null so no connect follows.
            session = (FileSystemSession) libTermiusCreator.create();
        } catch (Exception e) {
            EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem,
                    (int) connection.getId()));
            sshOptions.onFailed(TermiusApplication.getTermiusAppContext().
                    getString(R.string.failed_on_create_sftp_session));
            onSessionCreatedListener.onSessionConnectFailed(1);
            Crashlytics.logException(e);
        }

        if (session != null) {
            connectSFTPSession(connection, onSessionCreatedListener, sshOptions, session);
        }
    }

    public final void disconnectAllSftpSessions() {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            // From the last, so that a disconnect that removes its own entry at once moves no entry
            // not yet visited.
            int size = sessionStorageService.mLibTermiusSftpSessions.size();
            int i = size - 1;
            while (i >= 0) {
                disconnectSftpSession(sessionStorageService.mLibTermiusSftpSessions.keyAt(i), true);
                --i;
            }
            // Clearing is still needed because disconnectSftpSession keeps an entry whose session
            // disconnected without an exception; that entry would otherwise stay until the
            // session's own onDisconnect fires.
            sessionStorageService.mLibTermiusSftpSessions.clear();
            // One notification update covers the whole batch, since each disconnect above may also
            // update it.
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    /**
     * Returns the current keys in the map's index order; the list is empty when no storage service
     * exists.
     */
    public final List<Integer> getSftpSessionIds() {
        ArrayList<Integer> data = new ArrayList<>();
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            int size = sessionStorageService.mLibTermiusSftpSessions.size();

            for (int i = 0; i < size; ++i) {
                data.add(sessionStorageService.mLibTermiusSftpSessions.keyAt(i));
            }
        }

        return data;
    }

    public final void removeSftpSession(long sessionId, boolean showNotification) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            // The id is narrowed to int to match the map's keys; removing an absent key is allowed
            // and leaves the map unchanged.
            sessionStorageService.mLibTermiusSftpSessions.remove((int) sessionId);
            if (showNotification) {
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }

    public final void disconnectSftpSession(long sessionId, boolean showNotification) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            // If a session is stored, it is only asked to disconnect; its listener's onDisconnect
            // then removes the entry. The entry is removed here only when disconnect() throws.
            FileSystemSession session = sessionStorageService.mLibTermiusSftpSessions.get((int) sessionId);
            if (session != null) {

                try {
                    session.disconnect();
                } catch (Exception e) {
                    Timber.d(e);
                    removeSftpSession(sessionId, showNotification);
                }
            } else {
                // With no session stored, any stale key is removed directly so the map and
                // notification stay in step.
                sessionStorageService.mLibTermiusSftpSessions.remove((int) sessionId);
                if (showNotification) {
                    sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                }
            }
        }
    }
}
