package com.valmenex.termius.libtermius.wrappers;

import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.sessions.common.types.SessionType;
import com.valmenex.terminal.transport.core.session.SessionLogger;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.utils.ConnectionUris;
import com.server.auditor.ssh.client.utils.EventBusHelper;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Class for managing SFTP-connections
 */
public final class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    private void connectSFTPSession(final Connection connection,
                                    final SessionConnectionCallback onSessionCreatedListener,
                                    final SshOptions sshOptions, final FileSystemSession session) {
        // The listener is attached before connect() so that no state change is missed.
        session.setOnSessionStateChangedListener(new SessionStateListener() {

            // Options are told of success before the caller's callback runs.
            @Override
            public void onConnect() {
                sshOptions.onSuccess();
                onSessionCreatedListener.onSessionConnected(session);

            }

            // Removes the entry before closing the host chain so the stored map no longer holds
            // this session. The chain id is read again and null-checked, because it is an Integer.
            @Override
            public void onDisconnect() {
                removeSftpSession(connection.getId(), true);
                if (connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager sessionManager = SessionManager.getInstance();
                    SshProperties sshProperties = connection.getSafeSshProperties();
                    Intrinsics.checkExpressionValueIsNotNull(sshProperties, "connection.safeSshProperties");
                    Integer sessionId = sshProperties.getHostChainSessionId();
                    if (sessionId == null) {
                        Intrinsics.throwNpe();
                    }
                    sessionManager.closeHostChainSession(sessionId);
                }
                EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem,
                        (int) connection.getId()));
                sshOptions.unlock();
                onSessionCreatedListener.onSessionDisconnected(session);
            }

            // Mirrors the creation-failure path: the session is dropped from storage, a disconnect
            // event is posted, and the session log is handed to the options before reporting
            // failure code 1.
            @Override
            public void onFailed(Exception e) {
                removeSftpSession(connection.getId(), true);
                EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem,
                        (int) connection.getId()));
                SshOptions sshOptions1 = sshOptions;
                SessionLogger sessionLogger = session.getSessionLogger();
                Intrinsics.checkExpressionValueIsNotNull(sessionLogger, "session.sessionLogger");
                sshOptions1.onFailed(sessionLogger.getLog());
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


    public final void createSftpSession(final Connection connection, final int sessionId,
                                        final SessionConnectionCallback onSessionCreatedListener) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(onSessionCreatedListener, "onSessionCreatedListener");
        SshOptions.LibTermiusResultListener libTermiusListener =
                new SshOptions.LibTermiusResultListener() {

                    @Override
                    public void onChainConnected(Integer hostChainSessionId, int port) {

                        ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                        SshProperties sshProperties = clonedConnection.getSafeSshProperties();
                        Intrinsics.checkExpressionValueIsNotNull(sshProperties, "clonedConnection.safeSshProperties");
                        sshProperties.setHostChainSessionId(hostChainSessionId);
                        clonedConnection.setHost("127.0.0.1");
                        SshProperties sshProperties1 = clonedConnection.getSafeSshProperties();
                        Intrinsics.checkExpressionValueIsNotNull(sshProperties1, "clonedConnection.safeSshProperties");
                        sshProperties1.setPort(port);
                        SessionStorageService sessionStorageService =
                                SessionManager.getInstance().mSessionStorageService;
                        if (sessionStorageService == null) {
                            Intrinsics.throwNpe();
                        }
                        // The active connection stored under sessionId is replaced by the clone,
                        // so that entry reflects the localhost endpoint and chain id.
                        sessionStorageService.updateActiveConnection(sessionId,
                                clonedConnection);

                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }

                    // The callback gets the stored session, which may be null, before the
                    // disconnect is requested.
                    @Override
                    public void onCancel() {
                        FileSystemSession session = SessionManager.getInstance()
                                .getLibTermiusSftpSession(sessionId);
                        onSessionCreatedListener.onSessionDisconnected(session);
                        disconnectSftpSession(sessionId, true);
                    }

                    @Override
                    public void onConnectionTypeSelected(ConnectionType connectionType,
                                                         boolean shouldReconnect) {

                    }

                    // Retries with the unchanged original connection.
                    @Override
                    public void onRetry(Integer hostChainSessionId) {
                        createSftpSession(connection, sessionId,
                                onSessionCreatedListener);
                    }

                    // The identity is applied to a clone, so the caller's connection is left
                    // unchanged.
                    @Override
                    public void onSetIdentity(Identity identity) {
                        Connection clonedConnection = getClonedConnection(identity, connection);
                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }

                    // Needs an SSH key on the connection, and throws otherwise. The passphrase
                    // goes onto a clone's key, and the stored active connection is updated before
                    // retrying.
                    @Override
                    public void onSetPassphrase(String passphrase) {
                        ActiveConnection clonedConnection = new ActiveConnection(connection.cloneConnection());
                        SshProperties sshProperties = clonedConnection.getSafeSshProperties();
                        Intrinsics.checkExpressionValueIsNotNull(sshProperties, "clonedConnection.safeSshProperties");
                        SshKeyDBModel key = sshProperties.getSshKey();
                        if (key == null) {
                            Intrinsics.throwNpe();
                        }
                        key.setPassphrase(passphrase);
                        SessionStorageService sessionStorageService =
                                SessionManager.getInstance().mSessionStorageService;
                        if (sessionStorageService == null) {
                            Intrinsics.throwNpe();
                        }
                        sessionStorageService.updateActiveConnection(sessionId,
                                clonedConnection);
                        createSftpSession(clonedConnection, sessionId,
                                onSessionCreatedListener);
                    }
                };
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService == null) {
            Intrinsics.throwNpe();
        }
        LibTermiusInfoActivityController libTermiusInfoActivityController = sessionStorageService.mInfoActivityController;
        SshOptions sshOptions = new SshOptions(connection, libTermiusListener, libTermiusInfoActivityController,
                sessionId, false, false);
        // Creation stops here when validation rejects the connection.
        if (!validateLibTermiusConnection(connection, sshOptions)) return;

        SharedPreferences preferences =
                AppFactory.getInstance().getPreferences();
        // Keep-alive interval and reply flag come from the app's shared preferences.
        KeepAliveSettings settings =
                new KeepAliveSettings(preferences);
        sshOptions.setKeepAliveInterval(settings.getKeepAliveInterval());
        sshOptions.setKeepAliveWantReply(settings.getKeepAliveWantReply());
        SshProperties sshProperties = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(sshProperties, "connection.safeSshProperties");
        String user = sshProperties.getUser();
        String host = connection.getHost();
        SshProperties sshProperties1 = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(sshProperties1, "connection.safeSshProperties");
        URI uri = ConnectionUris.createSshUri(user, host, sshProperties1.getPort());
        SshProperties sshProperties2 = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(sshProperties2, "connection.safeSshProperties");
        Authentication auth = sshProperties2.getIdentity();
        SftpTransportCreator transportCreator = new SftpTransportCreator(uri, auth);
        transportCreator.setSshOptions(sshOptions);
        SshProperties sshProperties3 = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(sshProperties3, "connection.safeSshProperties");
        transportCreator.setProxy(sshProperties3.getProxy());
        SshProperties sshProperties4 = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(sshProperties4, "connection.safeSshProperties");
        // Without an established chain session, ask for the host chain configured for this host first
        if (sshProperties4.getHostChainSessionId() == null) {
            AppFactory factory = AppFactory.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(factory, "AppFactory.getInstance()");
            ChainHostsDBAdapter chainHostsDBAdapter = factory.getChainHostsDBAdapter();
            SshProperties sshProperties5 = connection.getSshProperties();
            if (sshProperties5 == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(sshProperties5, "connection.sshProperties!!");
            long connectionId = sshProperties5.getDbId();
            ChainingHost chainHost = chainHostsDBAdapter.getChainHostAppModelByConfigId(connectionId);
            if (chainHost != null && !chainHost.getHostList().isEmpty()) {
                sshOptions.onPromptHostChain(chainHost);
                return;
            }
        }

        long sessionId1 = connection.getId();
        FileSystemSessionCreator libTermiusCreator = new FileSystemSessionCreator(sessionId1,
                (SessionStorage) SessionManager.getInstance().mSessionStorageService,
                transportCreator);

        FileSystemSession session = (FileSystemSession) null;

        // If creation throws, the same disconnect event and failure code 1 as onFailed are sent.
        // session then stays null, so connectSFTPSession is skipped.
        try {
            session = (FileSystemSession) libTermiusCreator.create();
        } catch (Exception e) {
            EventBus eventBus = EventBusHelper.getInstance();
            SessionType sessionType = SessionType.FileSystem;
            int disconnectedId = (int) connection.getId();
            eventBus.post(new SessionDisconnectedEvent(sessionType, disconnectedId));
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
            // Clearing afterwards leaves the map empty whatever each disconnect did.
            sessionStorageService.mLibTermiusSftpSessions.clear();
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    /**
     * Returns an empty list when the storage service is absent.
     */
    public final List<Integer> getSftpSessionIds() {
        ArrayList<Integer> data = new ArrayList<>();
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            int size = sessionStorageService.mLibTermiusSftpSessions.size();

            for (int i = 0; i < size; ++i) {
                Integer key = Integer.valueOf(sessionStorageService.mLibTermiusSftpSessions.keyAt(i));
                data.add(key);
            }
        }

        return (List<Integer>) data;
    }

    public final void removeSftpSession(long sessionId, boolean showNotification) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            // Map keys are ints, so the long id is narrowed.
            sessionStorageService.mLibTermiusSftpSessions.remove((int) sessionId);
            if (showNotification) {
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }

    public final void disconnectSftpSession(long sessionId, boolean showNotification) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            FileSystemSession session = (FileSystemSession) sessionStorageService.mLibTermiusSftpSessions.get((int) sessionId);
            if (session != null) {

                // If disconnect throws, the entry is removed here. On success, removal is left to
                // the state listener's onDisconnect.
                try {
                    session.disconnect();
                } catch (Exception e) {
                    Timber.d(e);
                    removeSftpSession(sessionId, showNotification);
                }
            } else {
                sessionStorageService.mLibTermiusSftpSessions.remove((int) sessionId);
                if (showNotification) {
                    sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                }
            }
        }
    }
}
