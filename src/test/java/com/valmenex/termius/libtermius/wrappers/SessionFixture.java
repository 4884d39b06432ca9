/*
 * Base for the session tests. Before each test it starts the SSH test server and drains the main
 * looper, and after each test it disconnects every session and stops the server. Helpers store
 * hosts that point at the server, wait for a given screen to be started, and answer the info
 * screen that sessions open.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.R;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.robolectric.Shadows.shadowOf;

/**
 * An SSH server on 127.0.0.1, hosts stored to reach it, and the screens a session opens.
 */
public abstract class SessionFixture {

    protected SshServer server;
    protected final SQLiteDatabase db = new DatabaseHelper(TermiusApplication.getTermiusAppContext()).getWritableDatabase();

    @Before
    public void startServer() throws Exception {
        server = SshTestServer.start();
        // Draining the main looper lets work posted during startup run before the test begins.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() throws Exception {
        // Sessions are disconnected before the server stops, so none is cut off from the server
        // side first.
        SessionManager.getInstance().disconnectAllSessions();
        server.stop(true);
    }

    protected SessionStorageService service() {
        return SessionManager.getInstance().mSessionStorageService;
    }

    /**
     * A stored ssh host with an identity (null fields are left out) and, when given, a key row.
     */
    protected Host storeHost(String user, String password, Long keyRow, int port) {
        // The identity starts hidden, and each argument that is null is left out of the row.
        android.content.ContentValues identity = cv("is_visible", false);
        if (user != null) identity.put("username", user);
        if (password != null) identity.put("password", password);
        if (keyRow != null) identity.put("ssh_key_id", keyRow);
        // The identity row, then the ssh config that points to it and the port, then the host row
        // are inserted in that order, each using the previous row's id.
        long config = db.insert("ssh_config", null, cv("port", port, "identity_id", db.insert("identity", null, identity)));
        long row = db.insert("hosts", null, cv("title", "test host", "address", "127.0.0.1", "ssh_config_id", config));
        // The stored row is read back through the host adapter and turned into the model that
        // sessions take.
        return AppFactory.getInstance().getHostDBAdapter().getApplicationModel(
                AppFactory.getInstance().getHostDBAdapter().getItemByLocalId(row));
    }

    protected Host storeHost(String user, String password) {
        return storeHost(user, password, null, server.getPort());
    }

    /**
     * Waits for the next screen a session starts, of the given class.
     */
    protected Intent awaitStarted(Class<? extends Activity> screen) {
        AtomicReference<Intent> started = new AtomicReference<>();
        Wait.until(screen.getSimpleName(), () -> {
            // Each poll takes the next started intent, so intents for other screens are consumed
            // and passed over.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(screen.getName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        return started.get();
    }

    /**
     * Answers the question the info screen asks, or presses OK on it.
     */
    protected void answer(String text) {
        // The info screen is built from the intent that started it, so it shows the question
        // before the answer is typed and OK is clicked.
        Intent intent = awaitStarted(LibTermiusInfoActivityController.InfoActivity.class);
        Activity info = Robolectric.buildActivity(LibTermiusInfoActivityController.InfoActivity.class, intent).setup().get();
        ((EditText) info.findViewById(R.id.info_answer)).setText(text);
        info.findViewById(R.id.info_ok).performClick();
    }
}
