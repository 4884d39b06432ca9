/*
 * Checks start-up pieces of the app under Robolectric: the preference migration, URI building and
 * user@host validation, the expand and collapse height animations, discovery logging through
 * Timber, and the clock-seeded bucket choice. Each test works from the application context the
 * runner created.
 */
package com.server.auditor.ssh.client;

import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.preferences.PreferencesMigrator;
import com.server.auditor.ssh.client.app.preferences.RandomBucketGenerator;
import com.server.auditor.ssh.client.fragments.discovery.NsdDiscoveryLogger;
import com.server.auditor.ssh.client.utils.ConnectionUris;
import com.server.auditor.ssh.client.utils.UserHostValidator;
import com.server.auditor.ssh.client.utils.animation.ViewAnimations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class StartTest {

    private SharedPreferences prefs() {
        // Fetched anew on each call, so every assertion sees the latest commit.
        return PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getTermiusAppContext());
    }

    @Test
    public void startMigratesPreferencesOnce() {
        // The application's own start has run every step on a fresh install.
        assertEquals(9, prefs().getInt("preferences_version", 0));
        assertTrue(prefs().getBoolean("sharedPreferencesIsAPIMigrated", false));

        // Wipes every preference, including the version, so the migrate call below starts from a
        // store that holds only these two keys.
        prefs().edit().clear().putString("SA_KEY", "key")
                .putString("fontTerminal", "fonts/OperatorMono-Medium.ttf").commit();
        PreferencesMigrator.migrate(TermiusApplication.getTermiusAppContext());
        assertFalse(prefs().contains("sharedPreferencesIsAPIMigrated"));
        // The listed font value is replaced by another, and migrate does not recreate the flag
        // that the wipe removed.
        assertEquals("fonts/SourceCodePro-Medium.ttf", prefs().getString("fontTerminal", null));

        prefs().edit().putString("fontTerminal", "fonts/OperatorMono-Medium.ttf").remove("SA_KEY").commit();
        // The second call rewrites nothing, not even the font value that was put back, which is
        // what "once" in the test's name refers to.
        PreferencesMigrator.migrate(TermiusApplication.getTermiusAppContext());
        assertEquals("fonts/OperatorMono-Medium.ttf", prefs().getString("fontTerminal", null));
        assertFalse(prefs().contains("sharedPreferencesIsAPIMigrated"));
    }

    @Test
    public void connectionUris() {
        // A null port yields the default 22 in the text, and a telnet port of 0 yields 23.
        assertEquals("ssh://root@example.com:22", ConnectionUris.createSshUri("root", "example.com", null).toString());
        assertEquals(23, ConnectionUris.createTelnetUri("example.com", null, 0).getPort());
        URI mosh = ConnectionUris.createMoshUri("h", "a@b", 2222);
        assertEquals("mosh", mosh.getScheme());
        // The "@" in the user is percent-encoded as %40, and getUserInfo returns that raw form.
        assertEquals("a%40b", mosh.getUserInfo());
        assertEquals(2222, mosh.getPort());
        // An underscore, an empty host or a space makes the builder return null rather than throw.
        assertNull(ConnectionUris.createSshUri("u", "bad_host", 22));
        assertNull(ConnectionUris.createSshUri("u", "", 22));
        assertNull(ConnectionUris.createSshUri("u", "a b", 22));
        assertTrue(ConnectionUris.isValidHost("10.0.0.1"));
        assertFalse(ConnectionUris.isValidHost("bad_host"));
        assertFalse(ConnectionUris.isSchemeSupported("s s"));

        assertTrue(UserHostValidator.isUserAtHost("user@host"));
        // A null input, a missing side and a second "@" are all rejected; the input doubles as the
        // failure message.
        for (String bad : new String[]{null, "userhost", "user@", "@host", "a@b@c"}) {
            assertFalse(bad, UserHostValidator.isUserAtHost(bad));
        }
    }

    @Test
    public void viewAnimations() {
        FrameLayout parent = new FrameLayout(TermiusApplication.getTermiusAppContext());
        View view = new View(parent.getContext());
        View shift = new View(parent.getContext());
        View box = new View(parent.getContext());
        parent.addView(box, new ViewGroup.LayoutParams(100, 100));
        // Gives the box a real laid-out height of 100 for the animation to start from.
        box.layout(0, 0, 100, 100);

        view.setVisibility(View.INVISIBLE);
        ViewAnimations.expandViewHeight(view, shift, box, 200, 100);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Worked numbers: expanding by 200 from 100 leaves the box at 300 after 500 ms of looper
        // time, and the hidden view becomes visible.
        assertEquals(300, box.getLayoutParams().height);
        assertEquals(View.VISIBLE, view.getVisibility());

        // The box is laid out at its expanded 300, so collapsing by 200 ends at 100 with the view
        // gone.
        box.layout(0, 0, 100, 300);
        ViewAnimations.collapseViewHeight(view, shift, box, 200, 100);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(100, box.getLayoutParams().height);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void nsdDiscoveryLogsThroughTimber() {
        List<String> logged = new ArrayList<>();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        });
        // Only onServiceFound is overridden; the callbacks under test come from the logger.
        NsdManager.DiscoveryListener listener = new NsdDiscoveryLogger() {
            @Override
            public void onServiceFound(android.net.nsd.NsdServiceInfo serviceInfo) {
            }
        };
        listener.onDiscoveryStarted("_ssh._tcp");
        listener.onStartDiscoveryFailed("_ssh._tcp", 3);
        // Removed before the assertion, so a failing check does not leave the tree planted for
        // later tests.
        Timber.uprootAll();
        // Each callback logs its name and its arguments in exactly this format.
        assertEquals(List.of("onDiscoveryStarted() called with: serviceType = [_ssh._tcp]",
                "onStartDiscoveryFailed() called with: serviceType = [_ssh._tcp], errorCode = [3]"), logged);
    }

    @Test
    public void randomBucketFollowsTheClockSeed() {
        long before;
        long after;
        int bucket;
        // Repeats until the clock did not move during nextBucket, so the seed the generator read
        // must equal before.
        do {
            before = System.currentTimeMillis();
            bucket = new RandomBucketGenerator().nextBucket();
            after = System.currentTimeMillis();
        } while (before != after);
        // Bucket 0 when the first float from a Random seeded with that millisecond is below 0.5,
        // otherwise 1.
        assertEquals(new java.util.Random(before).nextFloat() < 0.5f ? 0 : 1, bucket);
    }
}
