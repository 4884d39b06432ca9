/*
 * Tests deleting SSH keys from the local database. Keys are inserted as raw rows, loaded through
 * the app's key adapter and passed to the delete helper, whose listener counts the deletes. A key
 * that no host uses goes away without a dialog. A key that hosts reach through an identity and an
 * SSH config asks for confirmation first and lists those hosts.
 */
package com.server.auditor.ssh.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.fragments.sshkeydelete.SshKeyDeleteHelper;
import com.server.auditor.ssh.client.keymanager.SshKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class SshKeyDeleteHelperTest {

    /**
     * Both fields belong to the test instance, and JUnit builds a new instance for each test, so
     * the count starts at zero.
     */
    private final SQLiteDatabase db = new DatabaseHelper(TermiusApplication.getTermiusAppContext()).getWritableDatabase();
    private final AtomicInteger notified = new AtomicInteger();

    private SshKeyDeleteHelper helper(Activity activity) {
        SshKeyDeleteHelper helper = new SshKeyDeleteHelper(new AlertDialog.Builder(activity));
        helper.setListener(notified::incrementAndGet);
        return helper;
    }

    /**
     * Loads the row back through the adapter, so the key carries the fields the app itself reads.
     */
    private SshKey key(long row) {
        return new SshKey(AppFactory.getInstance().getSshKeyDBAdapter().getItemByLocalId(row));
    }

    @Test
    public void unusedKeyIsDeletedAtOnce() {
        // No identity points at this key, so nothing links it to a host.
        long row = db.insert("ssh_key", null, cv("label", "spare", "private_key", "k"));
        helper(Robolectric.buildActivity(Activity.class).setup().get()).deleteSshKey(key(row), true);
        assertNull(AppFactory.getInstance().getSshKeyDBAdapter().getItemByLocalId(row));
        assertEquals(1, notified.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keyThatRemoteHostsUseAsksFirst() {
        // Links key to identity to config to two hosts; the third host has no config and must not
        // be listed.
        long row = db.insert("ssh_key", null, cv("label", "work", "private_key", "k", "id_on_server", 12L));
        long identity = db.insert("identity", null, cv("username", "root", "ssh_key_id", row));
        long config = db.insert("ssh_config", null, cv("identity_id", identity));
        db.insert("hosts", null, cv("title", "web", "address", "10.0.0.2", "ssh_config_id", config));
        db.insert("hosts", null, cv("title", "db", "address", "10.0.0.3", "ssh_config_id", config));
        db.insert("hosts", null, cv("title", "other", "address", "10.0.0.4"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        helper(activity).deleteSshKey(key(row), false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog lists the titles of the linked hosts one per line, in the order they were
        // inserted here.
        assertTrue(message, message.endsWith("\nweb\ndb"));
        // Cancelling keeps the key and does not call the listener, which the count of 1 at the end
        // confirms.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(AppFactory.getInstance().getSshKeyDBAdapter().getItemByLocalId(row));

        helper(activity).deleteSshKey(key(row), false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The server knows the key, so it is only marked deleted, and the confirmed delete notifies.
        assertTrue(AppFactory.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertEquals(1, notified.get());
    }
}
