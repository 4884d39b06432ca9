/*
 * Exercises the SessionManager singleton inside the app's Robolectric runner. It covers binding to
 * the session storage service and the queue of handlers waiting for that bind, and the exec and
 * terminal id counters kept in the preferences. It also covers the registries of terminal, SFTP
 * and port-forwarding sessions, with the foreground notification that counts them. Work the
 * manager posts to the main thread runs only when a test idles the main looper, so the tests idle
 * before checking a bind.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.ssh.sessions.terminal.TerminalSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.transports.local.LocalShellConnectionFactory;
import com.valmenex.terminal.sessions.TerminalSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SessionManagerTest {

    /**
     * Every test talks to the one shared instance rather than a fresh manager.
     */
    private final SessionManager manager = SessionManager.getInstance();

    @Test
    public void bindsQueuesAndCountsIds() {
        // Idling lets the pending bind finish, so the service is expected to be present before the
        // test drops it on purpose.
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isSessionStorageServiceNull());
        // Dropping the binder puts the manager back into the unbound state, where handlers have to
        // wait.
        manager.clearSessionStorageServiceBinder();
        AtomicInteger ran = new AtomicInteger();
        manager.enqueueIntentHandler(ran::incrementAndGet);
        // Queued while unbound, the handler has not run yet.
        assertEquals(0, ran.get());
        manager.bindService(TermiusApplication.getTermiusAppContext());
        ShadowLooper.idleMainLooper();
        // Binding again and idling runs the queued handler exactly once.
        assertEquals(1, ran.get());
        manager.enqueueIntentHandler(ran::incrementAndGet);
        // Once bound, a new handler runs straight away, with no further idle.
        assertEquals(2, ran.get());

        // The counters live in the preferences, so a restarted app goes on from them.
        AppFactory.getInstance().getPreferences().edit().putInt(SessionManager.EXEC_SESSION_COUNTER_KEY, 41)
                .putInt(SessionManager.TERMINAL_SESSION_COUNTER_KEY, 9).commit();
        // Allocation adds one to the stored counter and returns the result, so the stored 41 gives
        // 42.
        assertEquals(42, manager.allocateNextExecSessionId());
        // An explicit id comes back unchanged, yet the counter still advances.
        assertEquals(7, manager.allocateNextExecSessionId(7));
        // Traced: 41 became 42 on the first call and 43 on the explicit one, so the next id is 44.
        assertEquals(44, manager.allocateNextExecSessionId());
        Host local = new Host("localhost", "Local", new LocalProperties("/bin/sh"));
        int id = manager.allocateNextTerminalSessionId(local);
        // The terminal counter works the same way: the stored 9 yields 10.
        assertEquals(10, id);
        // Allocating for a host also registers an active connection under the new id, carrying the
        // host's title.
        assertEquals("Local", manager.getActiveConnection(id).getTitle());
        assertEquals(1, manager.getActiveTerminalConnection().size());
    }

    @Test
    public void queriesDisconnectsAndNotification() {
        // Idle first so the service is bound before its field is read directly.
        ShadowLooper.idleMainLooper();
        SessionStorageService service = manager.mSessionStorageService;
        for (int id : new int[]{3, 4}) {
            // The explicit-id overload registers connections for 3 and 4 before their sessions
            // exist.
            manager.allocateNextTerminalSessionId(id, new Host("localhost", "Local", new LocalProperties("/bin/sh")));
            // Each shell session is built and connected under the same id as its registered
            // connection.
            new TerminalSessionFactory(id, service, 80, 24, 8, 16, null,
                    new LocalShellConnectionFactory("/bin/sh", null)).create().connect();
        }
        // The ids come back in the order 3, 4.
        assertEquals(List.of(3, 4), manager.getTerminalSessionIds());
        TerminalSession session = manager.getTerminalSession(3);
        // Connecting runs in the background, so the test polls until both shells report connected.
        Wait.until("the shells", () -> session.isConnected() && manager.getTerminalSession(4).isConnected());
        assertSame(session, manager.getTerminalConnectionHolder(3).getTerminalSession());
        assertEquals("Local", manager.getTerminalConnectionHolder(3).getConnection().getTitle());

        manager.startForeground();
        // The first line of the notification text counts the open sessions, here the two shells.
        assertEquals("2 open sessions", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString().split("\n")[0]);
        manager.disconnectAllTerminalSessions();
        assertFalse(session.isConnected());
        assertFalse(manager.getTerminalSession(4).isConnected());
        manager.stopForeground();
        assertTrue(shadowOf(service).isForegroundStopped());
        // No SFTP session was opened, so that list is empty.
        assertTrue(manager.getSFTPSessionIds().isEmpty());
        for (int id : new int[]{1, 2, 3}) {
            // Null entries fill the forwarding map for ids 1 to 3 with no session object behind
            // them, and disconnectAllSessions is expected to empty the map regardless.
            service.mPortForwardedSessions.put(id, null);
        }
        manager.disconnectAllSessions();
        assertTrue(manager.getPFSessionsIds().isEmpty());

        // Unbound, storing a snippet's result does nothing.
        manager.clearSessionStorageServiceBinder();
        manager.putSnippetExecutionResult(3, null);
    }
}
