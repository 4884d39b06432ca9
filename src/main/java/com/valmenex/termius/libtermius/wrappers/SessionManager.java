/*
 * A single shared SessionManager fronts a bound SessionStorageService. It starts and binds that
 * service, hands out terminal and exec session ids from counters kept in SharedPreferences, and
 * forwards connect, disconnect, lookup and notification calls to the service. While the service
 * reference is null, almost every forwarding method does nothing or returns null or an empty list,
 * so callers must cope with that until onServiceConnected runs. Intent handlers passed to
 * enqueueIntentHandler wait in a small bounded queue until the service is connected, and then they
 * run in order. Two StringBuilder logs record lifecycle steps and session races for diagnostics.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.logging.SessionLogUtil;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.session.data.TerminalConnectionHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.sessions.SshTerminalSession;
import com.server.auditor.ssh.client.utils.EventBusHelper;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements ServiceConnection itself, so the same instance passed to bindService and
 * unbindService receives the connect and disconnect callbacks that set and clear the service
 * reference.
 */
public final class SessionManager implements ServiceConnection {


    /**
     * SharedPreferences keys for the persisted id counters, so numbering continues across app
     * restarts.
     */
    public static final String TERMINAL_SESSION_COUNTER_KEY = "terminal_session_counter";
    public static final String EXEC_SESSION_COUNTER_KEY = "exec_session_counter";
    private static final String TAG = "SessionManager";
    /**
     * Created lazily on the first getInstance call and then reused.
     */
    private static SessionManager sInstance;
    /**
     * The constructor gives terminalSessionHelper the same sessionsRaceLogger builder that
     * getRaceLogger returns, so both append to one log.
     */
    TerminalSessionHelper terminalSessionHelper = new TerminalSessionHelper();
    PortForwardingSessionHelper portForwardingSessionHelper = new PortForwardingSessionHelper();
    SftpSessionHelper sftpSessionHelper = new SftpSessionHelper();
    ExecSessionHelper execSessionHelper = new ExecSessionHelper();
    HostChainSessionHelper hostChainSessionHelper = new HostChainSessionHelper();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and
     * clearSessionStorageServiceBinder; every use below checks it for null first.
     */
    @Nullable
    SessionStorageService mSessionStorageService;

    private StringBuilder sessionsRaceLogger = new StringBuilder();
    /**
     * Filled through SessionLogUtil.appendLog at lifecycle points such as bind, unbind and
     * connect, and exposed through getSessionManagerLogger.
     */
    private StringBuilder mSessionManagerLogger = new StringBuilder();

    /**
     * Capacity 5: a sixth put blocks the caller until handlers are drained by a connected service.
     */
    private BlockingQueue<SshNavigationDrawerActivity.IntentHandler> mIntentHandlerBlockingQueue = new ArrayBlockingQueue<>(5);

    private SessionManager() {
        terminalSessionHelper.setSessionsRaceLogger(sessionsRaceLogger);
    }

    public static SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    /**
     * Runs each queued handler on the calling thread in FIFO order until the queue is empty; both
     * callers hold this object's monitor while it runs.
     */
    private void performQueuedIntents() {
        while (!mIntentHandlerBlockingQueue.isEmpty()) {
            SshNavigationDrawerActivity.IntentHandler runnable = mIntentHandlerBlockingQueue.poll();
            runnable.run();
        }
    }

    public int allocateNextExecSessionId() {
        return allocateNextExecSessionId(null);
    }

    /**
     * The stored counter defaults to -1, so the first id is 0, and it is incremented and written
     * back on every call, even when a requested id overrides the returned value. Example: stored 4
     * is written as 5; the method returns 5, or 12 if 12 was requested. Holding the lock across
     * the read and write stops two callers on this instance from getting the same counter value.
     */
    public int allocateNextExecSessionId(final Integer requestedSessionId) {
        int sessionID = 0;

        synchronized (this) {
            SharedPreferences sharedPreferences = AppFactory.getInstance().getPreferences();
            sessionID = sharedPreferences.getInt(EXEC_SESSION_COUNTER_KEY, -1);
            sessionID++;
            sharedPreferences.edit().putInt(EXEC_SESSION_COUNTER_KEY, sessionID).apply();


            if (requestedSessionId != null) {
                sessionID = requestedSessionId;
            }
        }


        return sessionID;
    }

    public int allocateNextTerminalSessionId(Connection connection) {
        return allocateNextTerminalSessionId(null, connection);
    }

    /**
     * Uses the same counter scheme as exec ids but with its own key. It also registers an
     * ActiveConnection under the chosen id with the service, when one is bound. If the service is
     * unbound, the counter still advances but nothing is registered.
     */
    public int allocateNextTerminalSessionId(final Integer requestedSessionId, Connection connection) {
        int counter = 0;
        int sessionId = 0;

        synchronized (this) {
            SharedPreferences sharedPreferences = AppFactory.getInstance().getPreferences();
            counter = sharedPreferences.getInt(TERMINAL_SESSION_COUNTER_KEY, -1);
            counter++;
            sharedPreferences.edit().putInt(TERMINAL_SESSION_COUNTER_KEY, counter).apply();


            if (requestedSessionId != null) {
                sessionId = requestedSessionId;
            } else {
                sessionId = counter;
            }

            ActiveConnection activeConnection = new ActiveConnection(connection);
            activeConnection.setId(sessionId);

            if (mSessionStorageService != null) {
                mSessionStorageService.allocateTerminalSessionId(sessionId, activeConnection);
            }
        }

        Logger.debug("allocateNextTerminalSessionId for %s; return sessionId = %d", connection.getHost(), counter);

        return sessionId;

    }

    /**
     * On the first bind the service is also started with startService, so its life is not tied
     * only to this binding. Flags of 0 omit BIND_AUTO_CREATE, so the bind alone would not create
     * the service. Once a reference is held, only the bind is repeated.
     */
    public void bindService(Context context) {
        if (mSessionStorageService == null) {
            SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "bindService");

            context.startService(new Intent(context, SessionStorageService.class));
            context.bindService(new Intent(context, SessionStorageService.class), this, 0);
        } else {
            context.bindService(new Intent(context, SessionStorageService.class), this, 0);
        }
    }

    /**
     * Drops the reference without unbinding; forwarding calls become no-ops until
     * onServiceConnected sets it again.
     */
    public void clearSessionStorageServiceBinder(){
        Logger.debug("clearSessionStorageServiceBinder");
        mSessionStorageService = null;
    }

    public void closeHostChainSession(int sessionID){
        if (mSessionStorageService != null) {
            mSessionStorageService.closeHostChainSession(sessionID);
        }
    }

    /**
     * Like the other connect methods, this silently ignores the request while no service is bound,
     * so the callback is not invoked from here.
     */
    public void connectExecSession(Connection connection, ExecCommand execCommand, SessionConnectionCallback sessionConnectionCallback, KeepAliveSettings keepAliveSettings, boolean jumpHost) {
        if (mSessionStorageService != null) {
            mSessionStorageService.createExecSession(connection, execCommand, sessionConnectionCallback, keepAliveSettings, jumpHost);
        }
    }

    public void connectHostChainSession(List<Host> hosts,LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest){
        if (mSessionStorageService != null) {
            mSessionStorageService.createHostChainSession(hosts,infoActivityRequest);
        }
    }

    public void connectPFSession(Connection connection, IPFRule PFrule, long initialSessionId) {
        if (mSessionStorageService != null) {
            mSessionStorageService.createPortForwardingSession(connection, PFrule, initialSessionId);
        }
    }

    public void connectSftpSession(Connection connection, int sftpRequestCode, SessionConnectionCallback sessionConnectionCallback) {
        Logger.debug("--- start connect sftp session");
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "connectSftpSession");

        if (mSessionStorageService != null) {
            mSessionStorageService.createSftpSession(connection, sftpRequestCode, sessionConnectionCallback);
        }
    }

    public void connectTerminalSession(Connection connection, SshTerminalSession terminalConfig, int sessionID, SessionConnectionCallback sessionConnectionCallback, boolean jumpHost) {
        if (mSessionStorageService != null) {
            mSessionStorageService.createTerminalSession(connection, terminalConfig, sessionID, sessionConnectionCallback, jumpHost);
        }
    }
    /**
     * Forwards to the service's remote-only disconnect, unlike disconnectAllSessions below; both
     * log under the same label.
     */
    public void disconnectAllRemoteSessions(){
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "disconnectAllSessions");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllRemoteSessions();
        }
    }

    public void disconnectAllSessions() {
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "disconnectAllSessions");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllSession();
        }
    }

    public void disconnectAllSftpSessions() {
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllSftpSessions();
        }
    }

    public void disconnectAllTerminalSessions() {
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "disconnectAllTerminalSessions");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectAllTerminalSessions();
        }
    }

    /**
     * The argument is a port forwarding rule id, not a session id.
     */
    public void disconnectPFSession(long PFRuleId) {
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectPFRule(PFRuleId);
        }
    }

    public void disconnectSftpSession(long sessionID, boolean screenLock) {
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectSftpSession(sessionID, screenLock);
        }
    }

    public void disconnectTerminalSession(int sessionID, boolean screenLock) {
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectTerminalSession(sessionID, screenLock);
        }
    }

    public void disconnectTerminalSession(Connection connection) {
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "removeTerminalSession");
        if (mSessionStorageService != null) {
            mSessionStorageService.disconnectTerminalSession(connection);
        }
    }

    /**
     * Re-creates the queue if it is null. put blocks while five handlers are already pending. If
     * put is interrupted, the handler is dropped after the stack trace is printed. When a service
     * is already bound, the queue is drained at once under this object's lock.
     */
    public void enqueueIntentHandler(SshNavigationDrawerActivity.IntentHandler runnable) {
        if (mIntentHandlerBlockingQueue == null)
            mIntentHandlerBlockingQueue = new ArrayBlockingQueue<>(5);
        try {
            mIntentHandlerBlockingQueue.put(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            if (mSessionStorageService != null) {
                performQueuedIntents();
            }
        }
    }

    /**
     * Logs an error and returns null when unbound; callers must handle null.
     */
    public ActiveConnection getActiveConnection(int id) {
        if (mSessionStorageService == null) {
            Logger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return mSessionStorageService != null ? mSessionStorageService.getActiveConnection(id) : null;
    }

    /**
     * When unbound, returns a fresh empty list, so changes a caller makes to it are not kept
     * anywhere.
     */
    public synchronized List<ActiveConnection> getActiveTerminalConnection() {
        if (mSessionStorageService == null) {
            Logger.error("getActiveTerminalConnection() and mSessionStorageService  = null");
            return new CopyOnWriteArrayList<ActiveConnection>();
        } else {
            return mSessionStorageService.getActiveTerminalConnection();
        }
    }

    /**
     * Returns null when unbound; the id is passed to the service as is.
     */
    public FileSystemSession getLibTermiusSftpSession(int connectionId) {
        return mSessionStorageService != null ? mSessionStorageService.getLibTermiusSftpSession(connectionId) : null;
    }

    public PortForwardingSession getPFSessionById(long id){
        return mSessionStorageService != null? mSessionStorageService.getBackgroundSession(id):null;
    }

    /**
     * Returns a new empty list rather than null when unbound, so callers can iterate without a
     * null check.
     */
    public List<Integer> getPFSessionsIds() {
        return mSessionStorageService == null ? new ArrayList<Integer>() : mSessionStorageService.getPFRulesIds();
    }

    public StringBuilder getRaceLogger() {
        return sessionsRaceLogger;
    }

    public List<Integer> getSFTPSessionIds() {
        return mSessionStorageService == null ? new ArrayList<Integer>() : mSessionStorageService.getSftpSessionIds();
    }

    public StringBuilder getSessionManagerLogger() {
        return mSessionManagerLogger;
    }

    /**
     * For diagnostics: the service's toString, or a fixed marker text when unbound.
     */
    public String getSessionStorageServiceString(){
        return mSessionStorageService != null ? mSessionStorageService.toString() : "SessionStorageService is null";
    }

    public SnippetExecutionResult getSnippetExecutionResult(int sessionId){
        return mSessionStorageService != null ? mSessionStorageService.getSnippetExecutionResult(sessionId) : null;
    }

    /**
     * Same null-when-unbound contract as getActiveConnection, with the same error log.
     */
    public TerminalConnectionHolder getTerminalConnectionHolder(int id) {
        if (mSessionStorageService == null) {
            Logger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return mSessionStorageService != null ? mSessionStorageService.getTerminalConnectionHolder(id) : null;
    }

    public TerminalSession getTerminalSession(int id) {
        if (mSessionStorageService == null) {
            Logger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return mSessionStorageService != null ? mSessionStorageService.getTerminalSession(id) : null;
    }

    /**
     * When unbound, records the empty result in mSessionManagerLogger and returns a new empty
     * list.
     */
    public List<Integer> getTerminalSessionIds() {
        if (mSessionStorageService == null) {
            SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "getTerminalSessionIDs returns new ArrayList()");
            return new ArrayList<>();
        } else {
            return mSessionStorageService.getTerminalSessionIds();
        }
    }

    /**
     * Lets callers tell whether the forwarding methods will act or quietly do nothing.
     */
    public boolean isSessionStorageServiceNull(){
        return mSessionStorageService == null;
    }

    /**
     * The cast expects the local binder exposed by SessionStorageService. The reference is set
     * before the pending stop is cancelled, the connected event is posted and queued handlers are
     * drained, so those handlers already see a bound service.
     */
    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "onServiceConnected");
        SessionStorageService.SessionStorageServiceBinder binder = (SessionStorageService.SessionStorageServiceBinder) service;
        mSessionStorageService = binder.getService();
        mSessionStorageService.cancelPendingStop();
        EventBusHelper.getInstance().post(new OnSessionStorageServiceConnectedEvent());
        performQueuedIntents();
    }

    /**
     * Android calls this when the service connection is lost; the binding itself stays registered,
     * so onServiceConnected can fire again later.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "onServiceDisconnected");
        mSessionStorageService = null;
    }

    /**
     * The stored result is read back by sessionId through getSnippetExecutionResult, which returns
     * null when unbound.
     */
    public void putSnippetExecutionResult(int sessionId, SnippetExecutionResult executionResult){
        if (mSessionStorageService != null) {
            mSessionStorageService.putSnippetExecutionResult(sessionId, executionResult);
        }
    }


    /**
     * startForeground and stopForeground only open or close the service notification; nothing
     * happens when unbound.
     */
    public void startForeground() {
        if (mSessionStorageService != null) {
            mSessionStorageService.openNotification();
        }
    }

    public void stopForeground() {
        if (mSessionStorageService != null) {
            mSessionStorageService.closeNotification();
        }
    }

    /**
     * Unbinds only while a reference is held. The reference is not cleared here, because Android
     * does not call onServiceDisconnected on a normal unbind.
     */
    public void unbindService(Context context) {
        if (mSessionStorageService != null) {
            SessionLogUtil.appendLog(mSessionManagerLogger, TAG, "unbindService");
            context.unbindService(this);
        }
    }

    public void updateActiveConnection(int sessionId, ActiveConnection activeTerminalSession){
        if (mSessionStorageService != null) {
            mSessionStorageService.updateActiveConnection(sessionId, activeTerminalSession);
        }
    }

    /**
     * Asks the service to refresh its notification for the given session id; does nothing while
     * unbound.
     */
    public void updateNotification(final int sessionId) {
        if (mSessionStorageService != null) {
            mSessionStorageService.updateNotification(sessionId);
        }
    }

    /**
     * Carries no data; it is posted on the event bus after each successful connection, so
     * subscribers know forwarding calls will now reach the service.
     */
    public class OnSessionStorageServiceConnectedEvent {

    }

}
