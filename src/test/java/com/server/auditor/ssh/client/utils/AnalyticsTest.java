/*
 * Checks the analytics wrapper over the Amplitude client. It covers which instance getInstance
 * hands out as the sending preference and the account plan change, which events and event
 * properties reach the client, the user properties counted from stored rows, and how the
 * choose-plan experiment draws its group. Analytics keeps its instances in static fields, so setUp
 * clears them by reflection before each test. The client keeps what earlier tests recorded, so
 * checks compare against counts or snapshots taken first.
 */
package com.server.auditor.ssh.client.utils;

import android.database.sqlite.SQLiteDatabase;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.app.preferences.ChoosePlanExperiment;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.Map;

import static com.server.auditor.ssh.client.synchronization.SyncTest.cv;
import static org.junit.Assert.*;

@RunWith(AppTestRunner.class)
public class AnalyticsTest {

    /**
     * The same client instance is read after each call to see the events and user properties that
     * Analytics recorded.
     */
    private final AmplitudeClient client = Amplitude.getInstance();

    /**
     * Analytics keeps its instances for the process; each test starts from a new application.
     */
    public static void resetAnalytics() throws Exception {
        // Both static fields are set to null so the next getInstance builds a new instance. The
        // names must match fields declared in Analytics, or getDeclaredField throws
        // NoSuchFieldException.
        for (String name : new String[]{"instance", "disabledInstance"}) {
            java.lang.reflect.Field field = Analytics.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetAnalytics();
    }

    /**
     * Gives the latest value of a user property, or null if it was never set.
     */
    private Object last(String property) {
        return client.getUserProperties().get(property);
    }

    /**
     * Reads a user property as a count, with 0 when it is not set.
     */
    private int count(String property) {
        Object value = last(property);
        return value == null ? 0 : (Integer) value;
    }

    @Test
    public void freeAccountSendsEventsWithItsPlan() throws Exception {
        String sending = TermiusApplication.getTermiusAppContext().getString(R.string.settings_key_enable_sending_ga);
        AppFactory.getInstance().getPreferences().edit().putBoolean(sending, false).commit();
        // With sending switched off, getInstance hands out a different class, not Analytics
        // itself.
        assertNotSame(Analytics.class, Analytics.getInstance().getClass());
        // Removing the key restores the default, and the next call returns a real Analytics, so
        // the choice is made on each call.
        AppFactory.getInstance().getPreferences().edit().remove(sending).commit();
        Analytics analytics = Analytics.getInstance();
        assertSame(Analytics.class, analytics.getClass());
        // Events are compared from this index on, so those left by earlier tests are ignored.
        int events = client.getEvents().size();
        analytics.logEvent("Opened");
        analytics.logEventWithProperty("Connected", "Type", "SSH");
        analytics.logEventWithProperties("Synced", Collections.singletonMap("Items", "3"));
        analytics.logEventOnce("First Start");
        // The second logEventOnce with the same name records nothing, so "First Start" appears
        // once.
        analytics.logEventOnce("First Start");
        assertEquals(java.util.List.of("Opened", "Connected", "Synced", "First Start"),
                client.getEvents().subList(events, client.getEvents().size()));
        // Property maps are matched to events by position: the second and third events of this
        // test carry them.
        assertEquals("{\"Type\":\"SSH\"}", client.getEventProperties().get(events + 1).toString());
        assertEquals("{\"Items\":\"3\"}", client.getEventProperties().get(events + 2).toString());
        assertEquals("Free", last("Plan"));

        // The account turns pro: the held instance reports the plan, new callers get the silent one.
        TermiusStorage.setApiKey(new ApiKey("me@example.com", "key"));
        // Pro mode with the trial flag set is reported as "Trial", and with the trial flag cleared
        // as "Premium".
        AppFactory.getInstance().getPreferences().edit().putBoolean(AppInstance.PRO_MODE, true)
                .putBoolean(AppInstance.TRIAL, true).commit();
        analytics.logEvent("Trial Event");
        assertEquals("Trial", last("Plan"));
        AppFactory.getInstance().getPreferences().edit().putBoolean(AppInstance.TRIAL, false).commit();
        analytics.logEvent("Premium Event");
        assertEquals("Premium", last("Plan"));
        Analytics silent = Analytics.getInstance();
        assertNotSame(Analytics.class, silent.getClass());
        // None of the calls on the silent instance add an event to the client.
        int sent = client.getEvents().size();
        silent.logEvent("Never");
        silent.logEventWithProperty("Never", "a", "b");
        assertEquals(sent, client.getEvents().size());

        analytics.setUserId("me@example.com");
        String device = client.getDeviceId();
        // Resetting the user clears the user id and makes the client issue a new device id.
        analytics.resetUser();
        assertNull(client.getUserId());
        assertNotEquals(device, client.getDeviceId());
    }

    @Test
    public void userPropertiesCountWhatIsStored() {
        Analytics analytics = Analytics.getInstance();
        SQLiteDatabase db = new DatabaseHelper(TermiusApplication.getTermiusAppContext()).getWritableDatabase();
        // Hosts are stored with a shared ssh config. Only rows that the counts below include raise
        // the figures.
        long config = db.insert("ssh_config", null, cv("port", 22));
        db.insert("hosts", null, cv("address", "a", "ssh_config_id", config));
        db.insert("hosts", null, cv("address", "b", "ssh_config_id", config));
        // Neither a host without an ssh config nor one with status 2 is counted, which is why
        // Hosts rises by 2 for four rows.
        db.insert("hosts", null, cv("title", "local"));
        db.insert("hosts", null, cv("address", "gone", "ssh_config_id", config, "status", 2));
        db.insert("groups", null, cv("title", "g"));
        db.insert("snippets", null, cv("expression", "ls"));
        db.insert("ssh_key", null, cv("label", "k"));
        db.insert("identity", null, cv("username", "u", "is_visible", true));
        // This identity is not visible and is not counted, so Identities rises by 1 for two rows.
        db.insert("identity", null, cv("username", "hidden"));
        db.insert("port_forwarding", null, cv("type", "L"));
        db.insert("history", null, cv("created_at", "2024-01-01 00:00:00"));
        db.insert("known_hosts", null, cv("hostname", "h"));
        // The snapshot lets each figure be checked as an increase, since other tests may have
        // stored rows of their own.
        Map<String, Object> before = client.getUserProperties();
        analytics.updateUserProperties();
        String[] names = {"Hosts", "Groups", "Snippets", "Keys", "Identities", "PF", "History", "KnownHosts"};
        int[] expected = {2, 1, 1, 1, 1, 1, 1, 1};
        for (int i = 0; i < names.length; i++) {
            Object old = before.get(names[i]);
            assertEquals(names[i], expected[i], count(names[i]) - (old == null ? 0 : (Integer) old));
        }
        assertEquals("", last("Email"));
        assertEquals("No", last("SyncKeyPasswords"));
    }

    @Test
    public void choosePlanExperimentDrawsOnce() {
        // The drawn group is stored in preferences and reported as a user property, and it must be
        // GroupA or GroupB.
        ChoosePlanExperiment.helper.assignGroup();
        String group = AppFactory.getInstance().getPreferences().getString("choose_plan_experiment_group", null);
        assertTrue(group, "GroupA".equals(group) || "GroupB".equals(group));
        assertEquals(group, last("ChoosePlanExperiment"));
        // Once a group is stored, assignGroup keeps it and does not report it again, so the
        // property still holds the first draw.
        AppFactory.getInstance().getPreferences().edit().putString("choose_plan_experiment_group", "GroupX").commit();
        ChoosePlanExperiment.helper.assignGroup();
        assertEquals("GroupX", AppFactory.getInstance().getPreferences().getString("choose_plan_experiment_group", null));
        assertEquals(group, last("ChoosePlanExperiment"));

        ChoosePlanExperiment.helper.trackScreenOpened();
        assertEquals("Choose Plan Screen Opened", client.getEvents().get(client.getEvents().size() - 1));
    }
}
