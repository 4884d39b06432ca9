/*
 * Tests the terminal connection flows that TerminalConnectionManager starts from a plain activity
 * context, using helpers inherited from SessionFixture. Each test starts a session for a stored or
 * built Host and waits for the activity intent it fires. It then checks the result through
 * SessionManager, the host's database row, the analytics client's recorded events, a session log
 * file or the terminal transcript. Default ports, merging a group's config and the start directory
 * of local shells are covered the same way.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;

import com.amplitude.api.Amplitude;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.sessions.terminal.TerminalSessionFactory;
import com.server.auditor.ssh.client.ssh.sessions.transports.local.LocalShellConnectionFactory;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.shell.ShellUtils;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TerminalSessionsTest extends SessionFixture {

    /**
     * Sessions are started from a screen, which the terminal screen opens over.
     */
    private final Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();

    /**
     * Builds the TerminalActivity from the started intent and returns its terminal view, so typed
     * input goes through the view's own input connection.
     */
    private TerminalView open(Intent intent) {
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup().get().findViewById(R.id.terminal_view);
    }

    /**
     * Re-reads the host from the database by local id, so assertions see the counters and dates
     * that the connection code wrote rather than the in-memory Host.
     */
    private HostDBModel row(Host host) {
        return AppFactory.getInstance().getHostDBAdapter().getItemByLocalId(host.getId());
    }

    @Test
    public void sshHostConnectsRunsItsSnippetAndOpensTheTerminal() throws Exception {
        com.server.auditor.ssh.client.utils.AnalyticsTest.resetAnalytics();
        TermiusStorage.setApiKey(new ApiKey("me@example.com", "k"));
        AppFactory.getInstance().getPreferences().edit().putBoolean(AppInstance.PRO_MODE, true).commit();
        Host host = storeHost("user", "pass");
        // Every ssh_config row gets a startup snippet whose expression is "false", so the
        // snippet's exit code is 1, which is what the assertion below expects.
        db.execSQL("UPDATE ssh_config SET startup_snippet_id = ?", new Object[]{db.insert("snippets", null, cv("expression", "false"))});
        // Reloads the Host so it carries the snippet id just written to its config.
        host = AppFactory.getInstance().getHostDBAdapter().getApplicationModel(row(host));

        TerminalConnectionManager.startHostTerminalSession(context, host);
        Intent intent = awaitStarted(TerminalActivity.class);
        int id = intent.getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
        TerminalView view = open(intent);
        // The typed text holds "$((6*7))", not "42", so 42 shows up on screen only once the shell
        // has run the command and printed 6*7.
        view.onCreateInputConnection(new EditorInfo()).commitText("echo $((6*7))\n", 1);
        Wait.until("the command's output", () -> view.getText().toString().contains("42"));
        // The snippet result arrives on its own, so poll until it has an exit code before
        // comparing it.
        Wait.until("the snippet's exit code", () -> SessionManager.getInstance().getSnippetExecutionResult(id).getExitCode() != null);
        assertEquals(Integer.valueOf(1), SessionManager.getInstance().getSnippetExecutionResult(id).getExitCode());
        // One successful connection raises the use counter from 0 to 1 and sets the recent
        // connection date.
        assertEquals(1, row(host).getUseCounter());
        assertNotNull(row(host).toContentValues().getAsString("recent_connection_date"));
        // Event names and their properties are kept in two lists in the same order, so the last
        // index of the name also finds its properties.
        int last = Amplitude.getInstance().getEvents().lastIndexOf("Connection Established");
        assertEquals("{\"Type\":\"SSH\"}", Amplitude.getInstance().getEventProperties().get(last).toString());

        // The open session comes to the front; a host without one gets a new session.
        TerminalConnectionManager.openLastActiveTerminalSession(context, host);
        // A host that already has a session reuses its id; the intent is read from the
        // application's started activities without waiting.
        assertEquals(id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
        // A newly stored host has no session yet, so a new one starts and gets a different id.
        TerminalConnectionManager.openLastActiveTerminalSession(context, storeHost("user", "pass"));
        assertNotEquals(id, awaitStarted(TerminalActivity.class).getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1));
    }

    @Test
    public void defaultPortsAndTelnet() throws Exception {
        SshProperties ssh = new SshProperties();
        // Port 0 is treated as unset: starting the session writes 22 back into this same
        // properties object, and 23 for telnet below.
        ssh.setPort(0);
        TerminalConnectionManager.startTerminalSession(context, new Host("127.0.0.1", "ssh", ssh));
        assertEquals(Integer.valueOf(22), ssh.getPort());
        TelnetProperties zero = new TelnetProperties();
        zero.setPort(0);
        TerminalConnectionManager.startTerminalSession(context, new Host("127.0.0.1", "telnet", zero));
        assertEquals(Integer.valueOf(23), zero.getPort());

        // Loopback echo server on a free port with a backlog of 1.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = echo.accept()) {
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        // Byte 255 is the Telnet IAC; the command and option bytes after it are
                        // skipped, so only data bytes are echoed back.
                        if (b == 255) {
                            in.read();
                            in.read();
                        } else {
                            out.write(b);
                        }
                    }
                } catch (Exception ignored) {
                }
            }).start();
            TelnetProperties telnet = new TelnetProperties();
            telnet.setPort(echo.getLocalPort());
            // This variant also writes the session to logs/session-<id>.log under the files
            // directory, where the echoed "ping" is expected.
            TerminalConnectionManager.startHostTerminalSessionWithLogs(context, new Host("127.0.0.1", "telnet", telnet));
            int id = awaitStarted(TerminalActivity.class).getIntExtra(TerminalActivity.EXTRA_SESSION_ID, -1);
            SessionManager.getInstance().getTerminalSession(id).write("ping\n");
            File log = new File(context.getFilesDir(), "logs/session-" + id + ".log");
            // The log may not exist yet when polling starts, so existence is checked before
            // reading.
            Wait.until("the echo in the log", () -> log.exists() && readText(log).contains("ping"));
        }
    }

    /**
     * Any read failure gives "", so a polling caller treats an unreadable file as not ready yet
     * instead of failing.
     */
    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void wrongPasswordFailsAndTouchesOnlyTheInteractionDate() {
        // A wrong password opens the info activity, not the terminal. It sets the interaction date
        // but leaves the use counter at 0 and no session registered.
        Host host = storeHost("user", "wrong");
        TerminalConnectionManager.startTerminalSession(context, host);
        awaitStarted(LibTermiusInfoActivityController.InfoActivity.class);
        Wait.until("the interaction date", () -> row(host).getInteractionDate() != null);
        assertEquals(0, row(host).getUseCounter());
        assertTrue(SessionManager.getInstance().getTerminalSessionIds().isEmpty());
    }

    @Test
    public void missingUserIsAskedFor() {
        // With no user name, the app asks for one; answering "user" lets the connection go on to
        // the terminal.
        TerminalConnectionManager.startTerminalSession(context, storeHost(null, "pass"));
        answer("user");
        assertNotNull(awaitStarted(TerminalActivity.class));
    }

    @Test
    public void wrongStoredPassphraseIsAskedFor() throws Exception {
        // The key is encrypted with "right" but stored with passphrase "wrong", so the stored
        // passphrase fails and the prompt is answered with "right".
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        key.writePrivateKey(pem, "right".getBytes());
        long keyRow = db.insert("ssh_key", null, cv("label", "k", "private_key", pem.toString(), "passphrase", "wrong"));
        TerminalConnectionManager.startTerminalSession(context, storeHost("user", null, keyRow, server.getPort()));
        answer("right");
        assertNotNull(awaitStarted(TerminalActivity.class));
    }

    @Test
    public void mergeGroupConfig() {
        // Three groups: ssh only (port 2200 plus an identity), telnet only (2323), and both (2201
        // and 2324).
        long identity = db.insert("identity", null, cv("username", "from-group"));
        long sshGroup = db.insert("groups", null, cv("ssh_config_id", db.insert("ssh_config", null, cv("port", 2200, "identity_id", identity))));
        long telnetGroup = db.insert("groups", null, cv("telnet_config_id", db.insert("telnet_config", null, cv("port", 2323))));
        long bothGroup = db.insert("groups", null, cv("ssh_config_id", db.insert("ssh_config", null, cv("port", 2201)),
                "telnet_config_id", db.insert("telnet_config", null, cv("port", 2324))));
        // Port 0 in a host's own config counts as unset and falls back to the group's value.
        long emptySsh = db.insert("ssh_config", null, cv("port", 0));
        long emptyTelnet = db.insert("telnet_config", null, cv("port", 0));
        Host ssh = groupHost(sshGroup, cv("ssh_config_id", emptySsh));
        Host telnet = groupHost(telnetGroup, cv("telnet_config_id", emptyTelnet));
        // Its own ssh port 2022 is non-zero, so it must survive the merge over the group's 2201,
        // while its telnet port 0 takes 2324.
        Host both = groupHost(bothGroup, cv("ssh_config_id", db.insert("ssh_config", null, cv("port", 2022)), "telnet_config_id", emptyTelnet));
        for (Host host : new Host[]{ssh, telnet, both}) {
            TerminalConnectionManager.mergeGroupConfig(host);
        }
        assertEquals(Integer.valueOf(2200), ssh.getSshProperties().getPort());
        assertEquals("from-group", ssh.getSshProperties().getUser());
        assertEquals(Integer.valueOf(2323), telnet.getTelnetProperties().getPort());
        assertEquals(Integer.valueOf(2022), both.getSshProperties().getPort());
        assertEquals(Integer.valueOf(2324), both.getTelnetProperties().getPort());
    }

    /**
     * Stores a host row with the given config ids, group and address, then loads it back through
     * the adapter as the app does.
     */
    private Host groupHost(long group, android.content.ContentValues configs) {
        configs.put("group_id", group);
        configs.put("address", "10.0.0.9");
        HostDBModel row = new HostDBModel(configs);
        return AppFactory.getInstance().getHostDBAdapter().getApplicationModel(
                AppFactory.getInstance().getHostDBAdapter().getItemByLocalId(AppFactory.getInstance().getHostDBAdapter().add(row)));
    }

    /**
     * Session id 7 (checked below), 80x24 cells of 8x16 pixels; "-i" is passed to the shell. It
     * returns only after "done-2" appears, which only the shell's arithmetic produces, so pwd's
     * output is already in the transcript.
     */
    private TerminalSession localShell(String path) {
        TerminalSession session = (TerminalSession) new TerminalSessionFactory(7, service(), 80, 24, 8, 16, null,
                new LocalShellConnectionFactory(path, "-i")).create();
        session.connect();
        Wait.until("the shell", session::isConnected);
        session.write("pwd; echo done-$((1+1))\n");
        Wait.until("the echo", () -> session.getTerminal().getTranscriptText().contains("done-2"));
        return session;
    }

    @Test
    public void localShellStartsInExternalStorageUnlessCustom() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(storage).mkdirs();
        // The bundled bash path is linked to /bin/sh, so the factory sees the bundled binary and
        // starts it in external storage; the plain /bin/sh path below does not start there.
        File bash = new File(ShellUtils.getBinaryPath(context, "bash_bin"));
        bash.getParentFile().mkdirs();
        Files.createSymbolicLink(bash.toPath(), new File("/bin/sh").toPath());

        TerminalSession bundled = localShell(bash.getPath());
        assertTrue(bundled.getTerminal().getTranscriptText(), bundled.getTerminal().getTranscriptText().contains(storage));
        assertSame(bundled, SessionManager.getInstance().getTerminalSession(7));
        TerminalSession custom = localShell("/bin/sh");
        assertFalse(custom.getTerminal().getTranscriptText().contains(storage));
        // disconnect marks the session ended at once, so isConnected is false straight after it.
        custom.disconnect();
        assertFalse(custom.isConnected());
    }
}
