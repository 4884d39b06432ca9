/*
 * Starts and stops SSH port-forwarding sessions that live in the session storage service's map of
 * forwarded sessions, keyed by the rule's local id cast to int. createPortForwardingSession
 * validates the connection, fills SshOptions with proxy and keep-alive settings, builds a session
 * through the transport and session creators, and then connects it. Prompts raised during
 * validation or connection come back through a result listener. That listener calls
 * createPortForwardingSession again with an updated connection, or disconnects on cancel. Teardown
 * runs either from the session's disconnect callback or directly. Either way it removes the
 * notification entry and the map entry, then notifies the UI.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.state.listeners.SessionStateListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;

import java.net.URI;

import kotlin.NoWhenBranchMatchedException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Creates, connects and disconnects port forwarding sessions.
 *
 */
public final class PortForwardingSessionHelper extends SessionHelper<PortForwardingSession> {

    public final void createPortForwardingSession(final Connection connection,
                                                  final IPFRule pfRule,
                                                  final long pfId) {
        // Handles answers to prompts raised by validation or by the connection attempt. Each
        // answer that changes credentials restarts the whole creation with the same rule and id.
        final SshOptions.LibTermiusResultListener libTermiusResultListener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onChainConnected(Integer hostId, int chainId) {
            }

            @Override
            public void onSetPassphrase(final String passphrase) {
                final SessionManager manager = SessionManager.getInstance();
                final SessionStorageService sessionStorageService = manager.mSessionStorageService;
                if (sessionStorageService != null) {
                    // The passphrase is set on a clone, so the caller's connection is left
                    // unchanged. The clone is stored as the active connection under pfId before
                    // the retry, so the service holds the key together with its passphrase.
                    final ActiveConnection clonedActiveConnection = new ActiveConnection(connection.cloneConnection());
                    SshProperties sshProperties = clonedActiveConnection.getSafeSshProperties();
                    SshKeyDBModel sshKey = sshProperties.getSshKey();
                    if (sshKey != null) {
                        sshKey.setPassphrase(passphrase);
                    }
                    sessionStorageService.updateActiveConnection((int) pfId, clonedActiveConnection);
                    createPortForwardingSession(clonedActiveConnection, pfRule, pfId);
                } else {
                    // Without a storage service there is nowhere to record the new passphrase, so
                    // the attempt is handled as a cancel, which runs the disconnect path for pfId.
                    onCancel();
                }
            }

            @Override
            public void onCancel() {
                disconnectPortForwardingSession(pfId);
            }

            @Override
            public void onRetry(Integer fingerprintId) {
                // Retries with the unchanged connection; the fingerprint id is not used here.
                createPortForwardingSession(connection, pfRule, pfId);
            }

            @Override
            public void onSetIdentity(final Identity identity) {
                // A visible identity replaces the clone's identity; otherwise only the username is
                // copied (see getClonedConnection).
                final Connection clonedConnection = getClonedConnection(identity, connection);
                createPortForwardingSession(clonedConnection, pfRule, pfId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean isShouldUseMosh) {
            }
        };

        final SessionManager manager = SessionManager.getInstance();
        SessionStorageService sessionStorageService = manager.mSessionStorageService;

        // Every later step (info controller, session creator, notifications) uses the storage
        // service, so nothing is attempted without it and no failure is reported to the options.
        if (sessionStorageService == null) {
            return;
        }

        SshOptions sshOptions = new SshOptions(
                connection,
                libTermiusResultListener,
                sessionStorageService.getInfoActivityController(),
                (int) pfId,
                false,
                false
        );

        // On a false result, validation has already reported an error or raised a username or
        // passphrase prompt. That answer arrives through the listener above, which calls this
        // method again.
        if (!validateLibTermiusConnection(connection, sshOptions)) {
            return;
        }

        SshProperties sshProperties = connection.getSafeSshProperties();
        Proxy proxy = sshProperties.getProxy();
        if (proxy != null) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setHost(proxy.getHost());
            proxyOptions.setPort(proxy.getPort());
            Identity identity = proxy.getIdentity();
            if (identity != null) {
                proxyOptions.setUsername(identity.getUsername());
                proxyOptions.setPassword(identity.getPassword());
            }
            ProxyType proxyType = proxy.getType();
            int type;
            // Maps the proxy type to the integer ProxyOptions takes: http to 1, socks4 to 2, socks
            // to 3. A missing type falls back to 1, and any other constant throws.
            if (proxyType != null) {
                switch (proxyType) {
                    case http: {
                        type = 1;
                        break;
                    }
                    case socks: {
                        type = 3;
                        break;
                    }
                    case socks4: {
                        type = 2;
                        break;
                    }
                    default: {
                        throw new NoWhenBranchMatchedException();
                    }
                }
            } else {
                type = 1;
            }
            proxyOptions.setType(type);
            sshOptions.setProxyOptions(proxyOptions);
        }

        // Keep-alive interval and want-reply are read from the app preferences each time a session
        // is created, so a preference change applies to the next session.
        final KeepAliveSettings keepAliveSettings = new KeepAliveSettings(
                AppFactory.getInstance().getPreferences()
        );

        sshOptions.setKeepAliveInterval(keepAliveSettings.getKeepAliveInterval());
        sshOptions.setKeepAliveWantReply(keepAliveSettings.getKeepAliveWantReply());

        URI connectionUri = connection.getUri();
        // The transport creator needs a non-null URI; validation above already stops on a null
        // one.
        if (connectionUri == null) {
            throw new NullPointerException();
        }
        // The identity is read from this connection's SSH properties, which may belong to a clone
        // carrying a new identity or passphrase from a prompt.
        PortForwardingTransportCreator factoryPF = new PortForwardingTransportCreator(connectionUri, connection.getSafeSshProperties().getIdentity(), sshOptions, pfRule);

        PortForwardingSession session = null;

        PortForwardingSessionCreator creator = new PortForwardingSessionCreator(
                pfId,
                SessionManager.getInstance().mSessionStorageService,
                factoryPF
        );
        // A failed create leaves session null, so no connection is attempted. The user sees a
        // failure message only for SSH connections, while every exception is logged to
        // Crashlytics.
        try {
            session = creator.create();
        } catch (Exception e) {
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.failed_on_create_background_session));
            }
            Crashlytics.logException(e);
        }

        if (session != null) {
            connectPortForwardingSession(connection, pfRule, pfId, sshOptions, session);
        }
    }

    /**
     * Returns the int keys of the forwarded-session map in index order. Without a storage service
     * the list is empty.
     */
    public final List<Integer> getPFRulesIds() {
        final SessionManager manager = SessionManager.getInstance();
        final SessionStorageService sessionStorageService = manager.mSessionStorageService;
        if (sessionStorageService != null) {
            List<Integer> ids = new ArrayList<>();
            int size = sessionStorageService.mPortForwardedSessions.size();
            for (int ind = 0; ind < size; ind++) {
                ids.add(sessionStorageService.mPortForwardedSessions.keyAt(ind));
            }
            return ids;
        }
        return new ArrayList<>();
    }

    /**
     * Drops the rule's notification entry and its map entry, then refreshes the
     * stop-port-forwarding notification and tells the UI that connections changed.
     */
    public final void removePFRule(long localId) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;

        if (sessionStorageService != null) {
            RuleDBModel rule = AppFactory.getInstance().getRuleDBAdapter().getItemByLocalId(localId);

            sessionStorageService.mNotificationHelper.removePortForwardingRule(rule);
            sessionStorageService.mPortForwardedSessions.remove((int) localId);
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }

    /**
     * Asks a stored session to disconnect. Its state listener then calls removePFRule, so the
     * cleanup is not repeated on this path.
     */
    public final void disconnectPortForwardingSession(final long localId) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;

        if (sessionStorageService != null) {
            final PortForwardingSession session = sessionStorageService.mPortForwardedSessions.get((int) localId);
            if (session != null) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    // If disconnect throws, the onDisconnect callback may not arrive, so the rule
                    // is removed directly.
                    Timber.d(e);
                    removePFRule(localId);
                }
            } else {
                // With no session stored under this id, the same steps as removePFRule run inline.
                // The notification and UI still drop the rule.
                RuleDBModel rule = AppFactory.getInstance().getRuleDBAdapter().getItemByLocalId(localId);

                sessionStorageService.mNotificationHelper.removePortForwardingRule(rule);
                sessionStorageService.mPortForwardedSessions.remove((int) localId);
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
                notifyConnectionsChanged();
            }
        }
    }

    /**
     * Requests a disconnect for every rule id in the forwarded-session map, from the last, so that
     * a disconnect that removes its own entry at once moves no entry not yet visited.
     */
    public final void disconnectAllPFRules() {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;

        if (sessionStorageService != null) {
            int size = sessionStorageService.mPortForwardedSessions.size();
            for (int ind = size - 1; ind >= 0; ind--) {
                disconnectPortForwardingSession(sessionStorageService.mPortForwardedSessions.keyAt(ind));
            }
        }
    }

    // make connection to SSH data with all listeners for start port forwarding session
    private final void connectPortForwardingSession(final Connection connection, final IPFRule pfRule, final long id, final SshOptions sshOptions, PortForwardingSession session) {
        // check some listeners for detect error, then disconnecting PF rule
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                // Success is reported to the options first; then the UI is notified and the rule
                // is added to the notification, whose entry needs both the rule and the
                // connection.
                sshOptions.onSuccess();
                notifyConnectionsChanged();
                SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                if (sessionStorageService != null && sessionStorageService.mNotificationHelper != null) {
                    sessionStorageService.mNotificationHelper.addPortForwardingRule(pfRule, connection);
                }
            }

            @Override
            public void onDisconnect() {
                // Unlocks the options before removing the rule. removePFRule already notifies the
                // UI, so the next line sends a second notification.
                sshOptions.unlock();
                removePFRule(id);
                notifyConnectionsChanged();
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onMetadataUpdate() {
            }

            @Override
            public void onFailed(Exception e) {
                // The failure text is the session's log followed directly by the exception
                // message, with no separator between them.
                String result = session.getSessionLogger().getLog() + e.getMessage();
                sshOptions.onFailed(result);
                // Unlike onDisconnect there is no extra UI notification here; removePFRule sends
                // one.
                removePFRule(id);
            }
        });

        // connecting PF rule
        session.connect();
    }
}
