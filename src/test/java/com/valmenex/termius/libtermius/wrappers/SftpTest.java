/*
 * Drives the SFTP browsing layer: SftpConnector against local storage, an SSH host and an S3
 * bucket served locally, the SFTP tab inside the terminal activity, and the LoadingFragment
 * overlay shown while a connect is under way. A Browser records what a connect and its manager
 * report, and Wait.until polls its fields because listings arrive asynchronously. The overlay test
 * also registers on the event bus, where onSwallowed collects any exception a subscriber throws,
 * so the test can assert that none did.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sessions.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.sftp.BaseSftpManager;
import com.server.auditor.ssh.client.sftp.SftpActionListener;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpPermissionResultEvent;
import com.server.auditor.ssh.client.sftp.fragments.SftpTerminalFragment;
import com.server.auditor.ssh.client.sftp.loading.LoadingFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.valmenex.terminal.sessions.common.types.SessionType;
import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import s3server.S3Server;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class SftpTest extends SessionFixture {

    /**
     * A plain activity taken through its whole start-up serves as the context each SftpConnector
     * needs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Records what a connect and its manager report. */
    static class Browser implements SftpConnectionListener, SftpActionListener {
        /**
         * Volatile so values set by connector and manager callbacks are seen by the polling test
         * thread.
         */
        volatile BaseSftpManager manager;
        volatile String failure;
        volatile String path;
        /**
         * Replaced on every listing, so it holds only the latest directory's entry names.
         */
        final List<String> names = new ArrayList<>();

        public void onConnected(BaseSftpManager manager) {
            this.manager = manager;
            // The listener is set before the home path is requested, so the resulting path change
            // and listing reach this Browser.
            manager.setSftpActionListener(this);
            manager.requestHomePath();
        }

        public void onDisconnected() {
        }

        /**
         * Connect failures and later action failures land in the same field.
         */
        public void onConnectionFailed(String message) {
            failure = message;
        }

        public void onPathChanged(String path) {
            this.path = path;
        }

        public void onListed(List<FileSystemItem> items) {
            names.clear();
            for (FileSystemItem item : items) {
                names.add(item.getName());
            }
        }

        public void onFailed(String message) {
            failure = message;
        }
    }

    @Test
    public void connectorBrowsesLocalAndSshFilesWithHistory() {
        File home = Environment.getExternalStorageDirectory();
        // Two nested folders under external storage give the local browser a path to walk down and
        // back along.
        new File(home, "docs/inner").mkdirs();
        Browser local = new Browser();
        // The local connection takes id 0.
        new SftpConnector(activity).connect(SftpConnector.LOCAL_CONNECTION, 0, local);
        Wait.until("the local listing", () -> local.names.contains("docs"));
        local.manager.cd("docs");
        Wait.until("docs", () -> local.names.contains("inner"));
        local.manager.cd("inner");
        Wait.until("inner", () -> local.path.endsWith("inner"));
        // Going back to docs leaves inner as a forward entry.
        local.manager.cdBackward();
        Wait.until("back in docs", () -> local.path.endsWith("docs"));
        assertTrue(local.manager.hasForwardHistory());
        local.manager.cdForward();
        Wait.until("inner again", () -> local.path.endsWith("inner"));
        // Stepping forward consumes that entry, leaving no forward history.
        assertFalse(local.manager.hasForwardHistory());

        Host host = storeHost("user", "pass");
        Browser first = new Browser();
        Browser second = new Browser();
        new SftpConnector(activity).connect(host, 1, first);
        Wait.until("the SFTP listing", () -> first.path != null);
        // A second connect with the same host and id 1 reuses the open session instead of opening
        // another.
        new SftpConnector(activity).connect(host, 1, second);
        Wait.until("the reused session's listing", () -> second.path != null);
        assertEquals(1, SessionManager.getInstance().getSFTPSessionIds().size());

        Browser failed = new Browser();
        new SftpConnector(activity).connect(storeHost("user", "wrong"), 2, failed);
        Wait.until("the failure", () -> failed.failure != null);
        // A rejected login surfaces as the connector's failure toast text.
        assertEquals(activity.getString(R.string.toast_wireless_connecint_failed), failed.failure);
    }

    @Test
    public void connectorListsAnS3Bucket() {
        S3Server s3 = S3Server.start();
        // The system property points the S3 client at the local server, and the finally block
        // clears it and stops the server even when an assertion fails.
        System.setProperty("s3.endpoint", s3.getEndpoint());
        try {
            // A skip-list map keeps object keys sorted, as a bucket listing would be.
            s3.buckets.put("logs", new java.util.concurrent.ConcurrentSkipListMap<>());
            // A key containing a slash shows at the top level as the folder "2024", so the
            // expected listing is exactly 2024, then top.txt.
            s3.buckets.get("logs").put("2024/a.log", new byte[3]);
            s3.buckets.get("logs").put("top.txt", new byte[1]);
            Browser bucket = new Browser();
            new SftpConnector(activity).connectS3(new BasicAWSCredentials("id", "secret"), new Bucket("logs"), bucket);
            Wait.until("the bucket's listing", () -> bucket.names.equals(List.of("2024", "top.txt")));
            // The manager created for a bucket identifies itself as an S3 manager.
            assertTrue(bucket.manager.isS3Manager());
            Browser empty = new Browser();
            new SftpConnector(activity).connectS3(new BasicAWSCredentials("", ""), new Bucket("logs"), empty);
            // Empty credentials fail before connectS3 returns, since the failure is checked
            // without waiting.
            assertEquals("Sorry, connection failed", empty.failure);
        } finally {
            System.clearProperty("s3.endpoint");
            s3.stop();
        }
    }

    @Test
    public void sftpTabInTheTerminal() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
        // Deleted first so the device panel starts without the file.
        file.delete();
        TerminalConnectionManager.startTerminalSession(activity, storeHost("user", "pass"));
        // Starting the session launches the terminal activity, and awaitStarted returns its
        // intent, from which the activity is built.
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, awaitStarted(TerminalActivity.class))
                .setup().get();
        // The menu item puts an SftpTerminalFragment into sftp_container.
        shadowOf(terminal).clickMenuItem(R.id.open_sftp);
        SftpTerminalFragment sftp = (SftpTerminalFragment) terminal.getSupportFragmentManager().findFragmentById(R.id.sftp_container);
        ShadowLooper.idleMainLooper();
        // Opening SFTP shows the tab layout.
        assertEquals(View.VISIBLE, terminal.findViewById(R.id.tabLayout).getVisibility());
        Menu menu = new PopupMenu(terminal, sftp.getView()).getMenu();
        sftp.onCreateOptionsMenu(menu, terminal.getMenuInflater());
        // The fragment's items are created into a popup menu's empty Menu, and the close-all-SFTP
        // item stays hidden here.
        assertFalse(menu.findItem(R.id.close_all_sftp).isVisible());

        // Two list views are found in layout order, and the second is the device's panel.
        List<android.widget.ListView> lists = lists(sftp.getView());
        Wait.until("both panels", () -> lists.get(0).getCount() > 0 && lists.get(1).getCount() > 0);
        file.createNewFile();
        // A new file appears only after an explicit refresh.
        sftp.refreshPanels();
        Wait.until("a.txt in the device's panel", () -> shows(lists.get(1), "a.txt"));
        file.delete();
        // A granted storage permission result also reloads the device panel, so the deleted file
        // drops out without refreshPanels.
        EventBusHelper.getInstance().post(new SftpPermissionResultEvent(1, new String[]{"storage"},
                new int[]{PackageManager.PERMISSION_GRANTED}));
        Wait.until("a.txt gone", () -> !shows(lists.get(1), "a.txt"));
        file.createNewFile();
        sftp.refreshPanels();
        Wait.until("a.txt again", () -> shows(lists.get(1), "a.txt"));

        // Running a command from SFTP opens a new terminal connection, which last() returns.
        sftp.startSessionWithCommand("vim /home/u/a.txt; exit", 0);
        ActiveConnection editing = last();
        // The connection's SFTP command keeps only the command word and the file's bare name,
        // while the startup snippet holds the full script.
        assertEquals("vim a.txt", editing.getSftpCommand());
        // Both edit flags are set for a command started this way.
        assertTrue(editing.isSftpEdit() && editing.isQuickSftpEdit());
        assertEquals("vim /home/u/a.txt; exit", editing.getSshProperties().getStartupSnippet().getScript());
        // Clicking a.txt in the device's panel adds another connection with the same vim command
        // but no SSH properties.
        for (int i = 0; i < lists.get(1).getCount(); i++) {
            if (lists.get(1).getAdapter().getItem(i).equals("a.txt")) {
                lists.get(1).performItemClick(null, i, i);
            }
        }
        assertEquals("vim a.txt", last().getSftpCommand());
        assertNull(last().getSshProperties());
    }

    /**
     * True when any adapter item equals the name, compared with equals against the String.
     */
    private static boolean shows(android.widget.ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the most recently added active terminal connection, and an empty list makes get
     * throw IndexOutOfBoundsException.
     */
    private static ActiveConnection last() {
        List<ActiveConnection> active = SessionManager.getInstance().getActiveTerminalConnection();
        return active.get(active.size() - 1);
    }

    /**
     * Collects list views depth-first in child order and does not look inside a list view it has
     * found.
     */
    private static List<android.widget.ListView> lists(View root) {
        List<android.widget.ListView> found = new ArrayList<>();
        if (root instanceof android.widget.ListView) {
            found.add((android.widget.ListView) root);
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found.addAll(lists(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Gives the Robolectric shadow of an activity, used here to click a menu item.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }

    @Test
    public void loadingOverlay() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(host);
        // Overlays are shown into a container with this id, so the frame counts them as its
        // children.
        frame.setId(R.id.sftp_file_system_frame_layout);
        host.setContentView(frame);
        AtomicInteger cancels = new AtomicInteger();
        LoadingFragment[] overlays = new LoadingFragment[2];
        for (int i = 0; i < 2; i++) {
            LoadingFragment overlay = overlays[i] = new LoadingFragment();
            android.os.Bundle args = new android.os.Bundle();
            args.putString("Uri", "ssh://user@10.0.0.2:22");
            // Only the first overlay accepts a tap as a cancel.
            args.putBoolean("Cancelable", i == 0);
            // Connection ids 40 and 41 let bus events address a single overlay.
            args.putLong("ConnectionId", 40 + i);
            overlay.setArguments(args);
            overlay.setCancelListener(cancels::incrementAndGet);
            overlay.show(host.getSupportFragmentManager());
        }
        TextView text = overlays[0].getView().findViewById(R.id.textViewCancel);
        assertEquals(host.getString(R.string.sftp_connect_to_cancelable, "ssh://user@10.0.0.2:22"), text.getText().toString());
        overlays[1].getView().performClick();
        // A tap on the overlay that is not cancelable calls no listener.
        assertEquals(0, cancels.get());
        overlays[0].getView().performClick();
        assertEquals(1, cancels.get());
        // Sessions post from their own threads; no subscriber may fail on the bus.
        EventBusHelper.getInstance().register(this);
        // A file-system disconnect for id 41 cancels the second overlay even though it refuses
        // taps, so the count reaches two.
        new Thread(() -> EventBusHelper.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem, 41))).start();
        Wait.until("the second cancel", () -> cancels.get() == 2);
        new Thread(() -> EventBusHelper.getInstance().post(new SessionConnectedEvent(SessionType.Terminal, 7))).start();
        // The wait also ends if a subscriber threw, so the next line reports that exception
        // instead of a timeout.
        Wait.until("the overlays' removal", () -> !overlays[0].isAdded() && frame.getChildCount() == 0 || !swallowed.isEmpty());
        assertEquals(List.of(), swallowed);
        // Dismissed while its show is still pending, an overlay goes as it starts.
        LoadingFragment late = new LoadingFragment();
        Thread thread = new Thread(() -> {
            late.show(host.getSupportFragmentManager());
            late.dismiss(host.getSupportFragmentManager());
        });
        thread.start();
        // Joining ensures both calls have been made before the wait begins.
        thread.join();
        Wait.until("the late overlay's removal", () -> !late.isAdded() && frame.getChildCount() == 0);

        // A tap on the overlay cancels a connect under way: it ends and the panel stays empty.
        Semaphore auth = new Semaphore(0);
        // Each password check blocks on the semaphore, which starts with no permits, holding the
        // connect in the middle of authentication.
        server.setPasswordAuthenticator((user, password, session) -> {
            auth.acquireUninterruptibly();
            return true;
        });
        SftpFragment sftp = new SftpFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The fragment's session id comes from a fresh terminal allocation for a stored host.
        args.putInt(SftpFragment.ARG_SESSION_ID, SessionManager.getInstance().allocateNextTerminalSessionId(storeHost("user", "pass")));
        sftp.setArguments(args);
        // commitNow attaches the fragment at once, so its view exists for the click that follows.
        host.getSupportFragmentManager().beginTransaction().add(R.id.sftp_file_system_frame_layout, sftp).commitNow();
        // A thread queued on the semaphore shows the server is inside the password check.
        Wait.until("the connect under way", auth::hasQueuedThreads);
        ((ViewGroup) sftp.getView().findViewById(R.id.sftp_file_system_frame_layout)).getChildAt(0).performClick();
        // Releasing nine permits lets the blocked check and any later ones through after the
        // cancel.
        auth.release(9);
        // The server holds no session once the cancelled attempt has been closed.
        Wait.until("the attempt's end", () -> server.getActiveSessions().isEmpty());
        ShadowLooper.idleMainLooper();
        // The cancelled connect leaves the panel's list empty and registers no SFTP session.
        assertEquals(0, lists(sftp.getView()).get(0).getCount());
        assertTrue(SessionManager.getInstance().getSFTPSessionIds().isEmpty());
        assertEquals(List.of(), swallowed);
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * Copy-on-write, since the bus may report subscriber exceptions on a posting thread while the
     * test thread reads the list.
     */
    private final List<Throwable> swallowed = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onSwallowed(SubscriberExceptionEvent event) {
        swallowed.add(event.throwable);
    }
}
