/*
 * Runs sessions against the local SSH server from SessionFixture. It covers a one-shot exec
 * command, a chain of two hops that a direct client then reaches through the chain's local port, a
 * terminal to a host whose stored chain routes it through another host, and port knocking on TCP
 * and UDP sockets that record the order of hits. Callbacks arrive on other threads, so results go
 * into atomics or a copy-on-write list, and Wait.until polls them.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;

import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.ssh.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.sessions.common.base.SessionHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class ChainExecKnockTest extends SessionFixture {

    private Host hop() {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "pass", null, true));
        return new Host("127.0.0.1", "hop", ssh);
    }

    @Test
    public void execRunsACommand() {
        ExecCommand command = new ExecCommand("echo seven");
        AtomicBoolean ended = new AtomicBoolean();
        // Only the disconnect callback matters here: it marks that the command ran to its end.
        SessionManager.getInstance().connectExecSession(hop(), command, new SessionConnectionCallback() {
            public void onSessionConnected(SessionHandle handle) {
            }

            public void onSessionDisconnected(SessionHandle handle) {
                ended.set(true);
            }

            public void onSessionConnectFailed(int reason) {
            }
        }, new KeepAliveSettings(AppFactory.getInstance().getPreferences()), false);
        Wait.until("the command's end", ended::get);
        // The command collects its own output and exit status, which are read after the session
        // ends.
        assertEquals("seven\n", command.getOutput());
        assertEquals(0, command.getExitCode());
    }

    @Test
    public void hostChainJoinsAndCloses() throws Exception {
        Host target = hop();
        AtomicInteger chain = new AtomicInteger();
        AtomicInteger port = new AtomicInteger();
        // The listener only records the chain id and the local port of a connected chain. The
        // other callbacks are not used here.
        SshOptions options = new SshOptions(target, new SshOptions.LibTermiusResultListener() {
            public void onChainConnected(Integer id, int chainPort) {
                port.set(chainPort);
                chain.set(id);
            }

            public void onCancel() {
            }

            public void onConnectionTypeSelected(ConnectionType type, boolean reconnect) {
            }

            public void onRetry(Integer id) {
            }

            public void onSetIdentity(Identity identity) {
            }

            public void onSetPassphrase(String passphrase) {
            }
        }, service().mInfoActivityController, 0, false, false);
        SessionManager.getInstance().connectHostChainSession(List.of(hop(), hop()),
                new LibTermiusInfoActivityController.InfoActivityRequest(
                        LibTermiusInfoActivityController.InfoActivityRequest.HOST_CHAIN, null, options, null));
        Wait.until("the chain", () -> chain.get() != 0);
        // A chain of two hops opens two server sessions before anything uses it.
        assertEquals(2, server.getActiveSessions().size());
        SshClient last = new SshClient("127.0.0.1", port.get(), "user");
        last.setPassword("pass");
        // A client that connects to the chain's local port makes a third session, so the port
        // leads on to the server through the chain.
        last.connect();
        assertEquals(3, server.getActiveSessions().size());
        last.disconnect();
        // After closing the chain, the test waits until the server has no sessions left.
        SessionManager.getInstance().closeHostChainSession(chain.get());
        Wait.until("the chain to close", () -> server.getActiveSessions().isEmpty());

        // A terminal to a chained host asks to join the chain, then goes through it.
        Host chained = storeHost("user", "pass");
        // The nested inserts store an identity, then an ssh config that uses it with the server's
        // port, then the hop host, whose row id becomes first.
        long first = db.insert("hosts", null, cv("address", "127.0.0.1", "ssh_config_id",
                db.insert("ssh_config", null, cv("port", server.getPort(), "identity_id",
                        db.insert("identity", null, cv("username", "user", "password", "pass"))))));
        // The chain row ties the chained host's ssh config to the hop host, whose row id is stored
        // as text.
        db.insert("chain_hosts", null, cv("ssh_config_id", chained.getSshProperties().getDbId(), "chaining_hosts", first + ""));
        TerminalConnectionManager.startTerminalSession(Robolectric.buildActivity(Activity.class).setup().get(), chained);
        // An empty answer just presses OK on the info screen that asks to join the chain.
        answer("");
        awaitStarted(TerminalActivity.class);
        // Two sessions are open: the hop and the chained host reached through it.
        assertEquals(2, server.getActiveSessions().size());
    }

    @Test
    public void portKnockingKnocksInOrder() throws Exception {
        List<String> knocks = new CopyOnWriteArrayList<>();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (ServerSocket first = new ServerSocket(0, 1, local); DatagramSocket second = new DatagramSocket(0, local);
             ServerSocket third = new ServerSocket(0, 1, local)) {
            for (Object socket : new Object[]{first, second, third}) {
                // Each thread waits for one hit on its socket and then records it, so the list
                // shows the order in which the knocks arrived.
                new Thread(() -> {
                    try {
                        if (socket instanceof ServerSocket) {
                            ((ServerSocket) socket).accept().close();
                            knocks.add("tcp " + ((ServerSocket) socket).getLocalPort());
                        } else {
                            ((DatagramSocket) socket).receive(new DatagramPacket(new byte[1], 1));
                            knocks.add("udp " + second.getLocalPort());
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
            }
            // The host is reached through a chain, so its first hop is knocked.
            Host target = new Host("10.255.255.1", "target", new SshProperties());
            target.getSshProperties().setDbId(db.insert("ssh_config", null, cv("port", 22)));
            long hop = db.insert("hosts", null, cv("address", "127.0.0.1", "ssh_config_id", db.insert("ssh_config", null, cv("port", 22))));
            db.insert("chain_hosts", null, cv("ssh_config_id", target.getSshProperties().getDbId(), "chaining_hosts", hop + ""));
            // The flag starts true, so a false afterwards shows the callback ran and reported
            // failure.
            AtomicBoolean told = new AtomicBoolean(true);
            // An unknown protocol, XYZ, makes the whole sequence fail: no knock is sent and the
            // callback gets false.
            TerminalConnectionManager.portKnocking(target, first.getLocalPort() + ":XYZ", told::set);
            // The pause gives any stray knock time to land before the list is checked for
            // emptiness.
            Thread.sleep(300);
            assertTrue(knocks.isEmpty());
            assertFalse(told.get());
            // The sequence holds empty entries, spaces, a lowercase "udp" and a port with no
            // protocol. The expected order tcp, udp, tcp shows that empty entries are skipped,
            // that case does not matter, and that a bare port is knocked over TCP.
            TerminalConnectionManager.portKnocking(target, first.getLocalPort() + ":TCP,, " + second.getLocalPort()
                    + ":udp, " + third.getLocalPort() + ", ", told::set);
            Wait.until("the knocks", () -> told.get() && knocks.size() == 3);
            assertEquals(List.of("tcp " + first.getLocalPort(), "udp " + second.getLocalPort(),
                    "tcp " + third.getLocalPort()), knocks);
        }
    }
}
