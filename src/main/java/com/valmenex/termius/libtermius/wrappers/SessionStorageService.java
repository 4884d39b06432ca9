/*
 * Keeps its sessions in int-keyed maps guarded by the service's own lock and acts as the
 * SessionStorage that session factories save into. Creating, and most disconnecting of, SFTP,
 * exec, host chain and port-forwarding sessions is handed to helpers held by SessionManager;
 * terminal sessions are looked up here and disconnected outside the lock. The notification is
 * posted only between openNotification and closeNotification, and updateNotification rebuilds it
 * from the session counts and NotificationHelper's rule list. An unbind with no sessions left
 * schedules stopSelf a minute later, which cancelPendingStop withdraws.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.data.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.sessions.SshTerminalSession;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open sessions while the screens come and go: terminal sessions with their
 * connections and snippet results, SFTP sessions and port-forwarding rules. While it is in the
 * foreground its notification lists them. Once nothing is bound and no session is open, it stops
 * a minute later, unless bound again.
 */
public class SessionStorageService extends Service implements SessionStorage {

    /**
     * Id of the single ongoing notification; openNotification and updateNotification both post
     * under it, so each post replaces the last.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Notification channel id, created on API 26 and up before each build.
     */
    private static final String CHANNEL = "sessions";

    /**
     * Package-private: NotificationHelper counts these along with the terminal sessions.
     */
    final SparseArray<FileSystemSession> mLibTermiusSftpSessions = new SparseArray<>();
    final SparseArray<PortForwardingSession> mPortForwardedSessions = new SparseArray<>();
    final NotificationHelper mNotificationHelper = new NotificationHelper();
    /**
     * Created in onCreate with the service as its context.
     */
    LibTermiusInfoActivityController mInfoActivityController;

    private final SparseArray<TerminalSession> terminalSessions = new SparseArray<>();
    private final SparseArray<ActiveConnection> activeConnections = new SparseArray<>();
    private final SparseArray<SnippetExecutionResult> snippetResults = new SparseArray<>();
    /**
     * Ids of terminal sessions that stay open through a screen lock.
     */
    private final Set<Integer> persistentSessions = new HashSet<>();
    /**
     * Main-thread handler that runs the delayed stop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in cancelPendingStop finds the one that was
     * posted.
     */
    private final Runnable pendingStop = this::stopSelf;
    private final IBinder binder = new SessionStorageServiceBinder();
    /**
     * True between openNotification and closeNotification; updateNotification posts only then.
     */
    private boolean foreground;

    public class SessionStorageServiceBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInfoActivityController = new LibTermiusInfoActivityController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only when no terminal, SFTP or port-forwarding session remains; otherwise no stop is
        // scheduled.
        if (terminalSessions.size() == 0 && mLibTermiusSftpSessions.size() == 0 && mPortForwardedSessions.size() == 0) {
            handler.postDelayed(pendingStop, 60000);
        }
        // Returning true makes the system call onRebind on a later bind.
        return true;
    }

    public void cancelPendingStop() {
        handler.removeCallbacks(pendingStop);
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    private static SessionManager manager() {
        return SessionManager.getInstance();
    }

    @Override
    public synchronized void saveTerminalSession(long id, TerminalSession session, boolean persist) {
        // The long id is narrowed to int for the SparseArray key, as in every save method here.
        terminalSessions.put((int) id, session);
        if (persist) {
            persistentSessions.add((int) id);
        }
    }

    @Override
    public synchronized void saveSftpSession(long id, FileSystemSession session) {
        mLibTermiusSftpSessions.put((int) id, session);
        // SFTP sessions count toward the notification's total, so it is refreshed on save.
        updateNotification(NotificationType.NOTIFICATION_UPDATE);
    }

    @Override
    public synchronized void savePortForwardingSession(long id, PortForwardingSession session) {
        mPortForwardedSessions.put((int) id, session);
    }

    /**
     * Forgets a terminal session that ended, with its connection.
     */
    synchronized void removeTerminalSession(int id) {
        terminalSessions.remove(id);
        activeConnections.remove(id);
        persistentSessions.remove(id);
        // The id is passed as the reason; updateNotification does not read it and only rebuilds
        // while in the foreground.
        updateNotification(id);
    }

    public synchronized void allocateTerminalSessionId(int id, ActiveConnection connection) {
        // Same put as updateActiveConnection, so an id can have a connection before any terminal
        // session is saved under it.
        activeConnections.put(id, connection);
    }

    public synchronized void updateActiveConnection(int id, ActiveConnection connection) {
        activeConnections.put(id, connection);
    }

    public synchronized ActiveConnection getActiveConnection(int id) {
        return activeConnections.get(id);
    }

    public synchronized List<ActiveConnection> getActiveTerminalConnection() {
        // A copy taken under the lock, so callers can loop over it while sessions are removed.
        List<ActiveConnection> connections = new CopyOnWriteArrayList<>();
        for (int i = 0; i < activeConnections.size(); i++) {
            connections.add(activeConnections.valueAt(i));
        }
        return connections;
    }

    public synchronized TerminalSession getTerminalSession(int id) {
        return terminalSessions.get(id);
    }

    public synchronized TerminalConnectionHolder getTerminalConnectionHolder(int id) {
        TerminalSession session = terminalSessions.get(id);
        // No holder without a session; the holder's connection may still be null.
        return session == null ? null : new TerminalConnectionHolder(session, activeConnections.get(id));
    }

    public synchronized List<Integer> getTerminalSessionIds() {
        // A snapshot of the ids, so callers can loop over it while disconnects remove sessions.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < terminalSessions.size(); i++) {
            ids.add(terminalSessions.keyAt(i));
        }
        return ids;
    }

    public synchronized SnippetExecutionResult getSnippetExecutionResult(int sessionId) {
        return snippetResults.get(sessionId);
    }

    public synchronized void putSnippetExecutionResult(int sessionId, SnippetExecutionResult result) {
        snippetResults.put(sessionId, result);
    }

    public void createTerminalSession(Connection connection, SshTerminalSession terminalConfig, int sessionId,
                                      SessionConnectionCallback callback, boolean enableLogging) {
        manager().terminalSessionHelper.createTerminalSession(connection, terminalConfig, sessionId, callback,
                enableLogging);
    }

    public void createExecSession(Connection connection, ExecCommand command, SessionConnectionCallback callback,
                                  KeepAliveSettings keepAliveSettings, boolean jumpHost) {
        manager().execSessionHelper.createExecSession(connection, command, callback, keepAliveSettings);
    }

    public void createHostChainSession(List<Host> hosts, LibTermiusInfoActivityController.InfoActivityRequest request) {
        manager().hostChainSessionHelper.createHostChainSession(hosts, request);
    }

    public void closeHostChainSession(int id) {
        manager().hostChainSessionHelper.closeHostChainSession(id);
    }

    public void createSftpSession(Connection connection, int sessionId, SessionConnectionCallback callback) {
        manager().sftpSessionHelper.createSftpSession(connection, sessionId, callback);
    }

    public void createPortForwardingSession(Connection connection, IPFRule rule, long id) {
        manager().portForwardingSessionHelper.createPortForwardingSession(connection, rule, id);
    }

    public FileSystemSession getLibTermiusSftpSession(int id) {
        return mLibTermiusSftpSessions.get(id);
    }

    public PortForwardingSession getBackgroundSession(long id) {
        return mPortForwardedSessions.get((int) id);
    }

    public List<Integer> getSftpSessionIds() {
        return manager().sftpSessionHelper.getSftpSessionIds();
    }

    public List<Integer> getPFRulesIds() {
        return manager().portForwardingSessionHelper.getPFRulesIds();
    }

    /**
     * On a screen lock the persistent sessions stay open.
     */
    public void disconnectTerminalSession(int id, boolean screenLock) {
        TerminalSession session;
        synchronized (this) {
            // On a screen lock a persistent id yields no session, so nothing is disconnected; the
            // lookup runs under the lock and the disconnect after it is released.
            session = screenLock && persistentSessions.contains(id) ? null : terminalSessions.get(id);
        }
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * Ends every terminal session to the connection's host.
     */
    public void disconnectTerminalSession(Connection connection) {
        for (ActiveConnection active : getActiveTerminalConnection()) {
            // Sessions whose connection has no host id never match.
            if (active.getHostId() != null && active.getHostId().equals(connection.getHostId())) {
                disconnectTerminalSession((int) active.getId(), false);
            }
        }
    }

    public void disconnectAllTerminalSessions() {
        // Loops over a copy of the ids, so sessions removed meanwhile do not disturb it.
        for (int id : getTerminalSessionIds()) {
            disconnectTerminalSession(id, false);
        }
    }

    public void disconnectSftpSession(long id, boolean screenLock) {
        manager().sftpSessionHelper.disconnectSftpSession(id, true);
    }

    public void disconnectAllSftpSessions() {
        manager().sftpSessionHelper.disconnectAllSftpSessions();
    }

    public void disconnectPFRule(long id) {
        manager().portForwardingSessionHelper.disconnectPortForwardingSession(id);
    }

    /**
     * Ends all but the local terminals, and every SFTP session and forwarded rule.
     */
    public void disconnectAllRemoteSessions() {
        for (int id : getTerminalSessionIds()) {
            ActiveConnection connection = getActiveConnection(id);
            // A session without a recorded connection counts as remote and is ended.
            if (connection == null || connection.getType() != ConnectionType.local) {
                disconnectTerminalSession(id, false);
            }
        }
        disconnectAllSftpSessions();
        manager().portForwardingSessionHelper.disconnectAllPFRules();
    }

    public void disconnectAllSession() {
        disconnectAllTerminalSessions();
        disconnectAllSftpSessions();
        manager().portForwardingSessionHelper.disconnectAllPFRules();
    }

    public synchronized void openNotification() {
        foreground = true;
        // startForeground both posts the notification and puts the service in the foreground.
        startForeground(NOTIFICATION_ID, mNotificationHelper.build());
    }

    public synchronized void closeNotification() {
        foreground = false;
        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * Brings the notification up to date after the given session or NotificationType change.
     */
    public synchronized void updateNotification(int reason) {
        // Nothing is posted while not in the foreground; the reason does not change what is built.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, mNotificationHelper.build());
        }
    }

    /**
     * The notification: how many sessions are open, and each forwarded rule.
     */
    class NotificationHelper {

        /**
         * Rule lines by key, in the order first added, so the notification lists rules in that
         * order; putting an existing key replaces its line in place.
         */
        private final Map<String, String> rules = new LinkedHashMap<>();

        private String key(IPFRule rule) {
            return rule.getType() + " " + rule.getBoundAddress() + ":" + rule.getLocalPort() + " " + rule.getHost()
                    + ":" + rule.getRemotePort();
        }

        /**
         * The helper's lock is let go before the service's is taken: updateNotification holds the
         * service's and then takes the helper's.
         */
        void addPortForwardingRule(IPFRule rule, Connection connection) {
            synchronized (this) {
                rules.put(key(rule), getString(R.string.notification_rule, rule.getLocalPort(), rule.getHost(),
                        rule.getRemotePort(), connection.getHost()));
            }
            updateNotification(NotificationType.NOTIFICATION_UPDATE);
        }

        synchronized void removePortForwardingRule(RuleDBModel rule) {
            // A null rule is ignored; nothing is reposted here, so the line disappears on the next
            // update.
            if (rule != null) {
                rules.remove(key(rule));
            }
        }

        synchronized String getText() {
            // The count covers terminal and SFTP sessions only, and forwarded rules follow as
            // their own lines; e.g. 2 terminals, 1 SFTP session and one rule give the plural text
            // for 3 and one more line.
            StringBuilder text = new StringBuilder(getResources().getQuantityString(R.plurals.notification_sessions,
                    terminalSessions.size() + mLibTermiusSftpSessions.size(),
                    terminalSessions.size() + mLibTermiusSftpSessions.size()));
            for (String rule : rules.values()) {
                text.append('\n').append(rule);
            }
            return text.toString();
        }

        android.app.Notification build() {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating an existing channel again only updates its
            // name, so this can run on every build.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
            String text = getText();
            // Ongoing, so the user cannot swipe it away; the big-text style shows every rule line
            // when expanded.
            return new NotificationCompat.Builder(SessionStorageService.this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setOngoing(true)
                    .build();
        }
    }
}
