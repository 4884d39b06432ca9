/*
 * Runs SFTP sessions and port-forwarding rules through SessionManager against the SSH server that
 * SessionFixture provides. Its helpers store hosts, insert database rows, answer prompts and wait
 * for started activities. SFTP connects report to a Recorder, and disconnect events from the event
 * bus are logged as "type id" strings. Wait.until polls both from the test thread because sessions
 * report from their own threads. The cases are ending SFTP sessions singly and all at once, failed
 * logins with a retry, chained hosts, a local forward that asks for a user name, and the first
 * byte each proxy type sends.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.sessions.common.types.SessionType;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SftpAndForwardingTest extends SessionFixture {

    /**
     * A copy-on-write list, since the bus subscriber appends to it while Wait.until reads it from
     * the test thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Volatile fields let the polling test thread see values set by session callbacks, and each
     * field keeps only the latest report.
     */
    static class Recorder implements SessionConnectionCallback {
        volatile SessionHandle connected;
        volatile boolean disconnected;
        volatile Integer failed;

        public void onSessionConnected(SessionHandle handle) {
            connected = handle;
        }

        public void onSessionDisconnected(SessionHandle handle) {
            disconnected = true;
        }

        public void onSessionConnectFailed(int reason) {
            failed = reason;
        }
    }

    @Subscribe
    public void onEvent(SessionDisconnectedEvent event) {
        // Logging "type id" strings lets a test compare the whole history with a single list.
        events.add(event.sessionType + " " + event.connectionId);
    }

    private Recorder sftp(Host host) {
        Recorder recorder = new Recorder();
        // The host's id, cast to int, doubles as the SFTP session id, which the tests then use to
        // look the session up.
        SessionManager.getInstance().connectSftpSession(host, (int) host.getId(), recorder);
        return recorder;
    }

    @Test
    public void sftpSessionsConnectListAndEnd() throws Exception {
        // Registered so onEvent sees disconnects until the unregister that follows the login
        // failures.
        EventBusHelper.getInstance().register(this);
        Host host = storeHost("user", "pass");
        Recorder first = sftp(host);
        Wait.until("the SFTP session", () -> first.connected != null);
        FileSystemSession session = (FileSystemSession) first.connected;
        assertSame(session, SessionManager.getInstance().getLibTermiusSftpSession((int) host.getId()));
        assertEquals(List.of((int) host.getId()), SessionManager.getInstance().getSFTPSessionIds());
        // Resolving the home path over the live session shows that the file system answers
        // requests, not just that it connected.
        assertNotNull(session.getFileSystem().realPath(session.getFileSystem().getHomePath()));
        SessionManager.getInstance().disconnectSftpSession(host.getId(), false);
        Wait.until("the end", () -> first.disconnected);
        // Exactly one disconnect is logged, of file-system type and carrying the host's id.
        assertEquals(List.of(SessionType.FileSystem + " " + host.getId()), events);
        assertTrue(SessionManager.getInstance().getSFTPSessionIds().isEmpty());

        // Three SFTP sessions and three rules, all ended at once while the notification shows.
        SessionManager.getInstance().startForeground();
        List<Recorder> open = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The first host is reused because its earlier session has ended, and the other two
            // are new hosts.
            open.add(sftp(i == 0 ? host : storeHost("user", "pass")));
        }
        Wait.until("the sessions", () -> open.stream().allMatch(r -> r.connected != null));
        // The notification's big text counts the three SFTP sessions.
        assertEquals("3 open sessions", notification());
        for (int i = 0; i < 3; i++) {
            long rule = db.insert("port_forwarding", null, cv("type", "L", "local_port", 0, "host", "127.0.0.1", "remote_port", 1));
            SessionManager.getInstance().connectPFSession(host, AppFactory.getInstance().getRuleDBAdapter().getItemByLocalId(rule), rule);
        }
        // Waits until every registered forward reports connected.
        Wait.until("the rules", () -> SessionManager.getInstance().getPFSessionsIds().stream().allMatch(
                id -> SessionManager.getInstance().getPFSessionById(id).isConnected()));
        SessionManager.getInstance().disconnectAllSessions();
        // Four logged disconnects means the first session's plus one for each of the three SFTP
        // sessions.
        Wait.until("the ends", () -> open.stream().allMatch(r -> r.disconnected) && events.size() == 4
                && SessionManager.getInstance().getPFSessionsIds().isEmpty());
        assertTrue(SessionManager.getInstance().getSFTPSessionIds().isEmpty());
        // With everything ended, the count drops to zero.
        assertEquals("0 open sessions", notification());

        Recorder failed = sftp(storeHost("user", "wrong"));
        Wait.until("the failure", () -> failed.failed != null);
        // A wrong password reports reason code 1 through onSessionConnectFailed.
        assertEquals(Integer.valueOf(1), failed.failed);
        // The reply to the prompt that follows the failure leads to a retry, which fails as well.
        answer("");
        // The failed attempt and its retry bring the log from four to six entries.
        Wait.until("the retry's failure", () -> failed.failed != null && events.size() == 6);
        // Unregistered here so the chained-host case adds nothing to the log.
        EventBusHelper.getInstance().unregister(this);

        Host chained = storeHost("user", "pass");
        db.insert("chain_hosts", null, cv("ssh_config_id", chained.getSshProperties().getDbId(), "chaining_hosts",
                db.insert("hosts", null, cv("address", "127.0.0.1")) + ""));
        sftp(chained);
        // For a chained host the manager opens the info activity, and no SFTP session is
        // registered under the host's id.
        awaitStarted(LibTermiusInfoActivityController.InfoActivity.class);
        assertNull(SessionManager.getInstance().getLibTermiusSftpSession((int) chained.getId()));
    }

    /**
     * Reads the big-text style of the notification with id 1 posted through the service's
     * NotificationManager.
     */
    private String notification() {
        return shadowOf(shadowOf((android.app.NotificationManager) service().getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(1)).getBigText().toString();
    }

    @Test
    public void localRuleForwardsAfterTheUserIsAskedFor() throws Exception {
        int localPort;
        // Binding port 0 gets a free port from the system, and closing the socket right away
        // leaves that port for the forward to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        // The target accepts one client on loopback and writes "hello" before closing, so the
        // reader gets end-of-stream after the greeting.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = target.accept()) {
                    client.getOutputStream().write("hello".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            long ruleId = db.insert("port_forwarding", null, cv("type", "L", "bound_address", "127.0.0.1",
                    "local_port", localPort, "host", "127.0.0.1", "remote_port", target.getLocalPort()));
            // The model repeats the row's values together with its _id, so the rule passed in
            // matches the stored one.
            RuleDBModel rule = new RuleDBModel(cv("_id", ruleId, "type", "L", "bound_address", "127.0.0.1",
                    "local_port", localPort, "host", "127.0.0.1", "remote_port", target.getLocalPort()));
            SessionManager.getInstance().startForeground();
            // The host has no user name, so connecting asks for one, and answer supplies "user",
            // the name the server accepts.
            SessionManager.getInstance().connectPFSession(storeHost(null, "pass"), rule, ruleId);
            answer("user");
            Wait.until("the forwarded port", () -> SessionManager.getInstance().getPFSessionById(ruleId) != null
                    && SessionManager.getInstance().getPFSessionById(ruleId).isConnected());
            try (Socket forwarded = new Socket("127.0.0.1", localPort)) {
                // The target's bytes arrive through the tunnel, and readAllBytes returns when the
                // target closes the connection.
                assertEquals("hello", new String(forwarded.getInputStream().readAllBytes()));
            }
            assertEquals(List.of((int) ruleId), SessionManager.getInstance().getPFSessionsIds());
            // Runs pending main-looper work so the notification reflects the connected rule.
            ShadowLooper.idleMainLooper();
            String text = notification();
            // Each connected local rule appears as "Port <local> → <host>:<remote>".
            assertTrue(text, text.contains("Port " + localPort + " → 127.0.0.1:" + target.getLocalPort()));
            SessionManager.getInstance().disconnectPFSession(ruleId);
            // Removal from the registry may lag the disconnect call, hence the wait.
            Wait.until("the rule to end", () -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
        }
    }

    @Test
    public void proxyTypesReachTheProxy() throws Exception {
        // One rule serves every proxy type, and its connection goes no further than the proxy
        // socket.
        RuleDBModel rule = new RuleDBModel(cv("type", "L", "local_port", 0, "host", "127.0.0.1", "remote_port", 1));
        // The proxy is a plain server socket that answers nothing and only reads what the client
        // sends first.
        try (ServerSocket proxy = new ServerSocket(0, 3, InetAddress.getByName("127.0.0.1"))) {
            // Ids count up from 900 so each connect gets its own forwarding id.
            int id = 900;
            for (ProxyType type : ProxyType.values()) {
                Host host = storeHost("user", "pass");
                host.getSshProperties().setProxy(new Proxy(type, "127.0.0.1", proxy.getLocalPort(), null));
                SessionManager.getInstance().connectPFSession(host, rule, id++);
                try (Socket client = proxy.accept()) {
                    int first = client.getInputStream().read();
                    // The first byte tells the handshakes apart: an HTTP proxy request starts with
                    // the 'C' of CONNECT and a SOCKS4 request with version byte 4. Every other
                    // type is expected to open with SOCKS5's version byte 5.
                    assertEquals(type.name(), type == ProxyType.http ? 'C' : type == ProxyType.socks4 ? 4 : 5, first);
                }
            }
        }
    }
}
