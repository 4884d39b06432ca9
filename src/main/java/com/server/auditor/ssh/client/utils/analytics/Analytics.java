/*
 * Wraps an Amplitude client that sends events and user properties, with a no-op subclass used
 * while sending is turned off or the app is in pro mode. getInstance picks between two lazily
 * created, cached instances on every call, so the result can change between calls as those
 * settings change. The real instance keeps its own private preferences file with the source, the
 * trial and purchase flags, and one flag per once-only event. Each event it sends first refreshes
 * the "Plan" user property from computePlanName, which reads those flags and can rewrite them.
 */
package com.server.auditor.ssh.client.utils.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.preferences.ChoosePlanExperiment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    private static Analytics instance;
    private static Analytics disabledInstance;

    private AmplitudeClient amplitudeClient;
    private SharedPreferences preferences;

    public static Analytics getInstance() {
        // Class-level lock, so each lazily created instance is built at most once. The sending
        // setting and pro mode are checked on every call, and the cached instance for the result
        // is returned.
        synchronized (Analytics.class) {
            // The setting defaults to true, so sending stays on until it is switched off. Either
            // that setting being off or pro mode selects the no-op instance.
            boolean sendingEnabled = AppFactory.getInstance().getPreferences().getBoolean(TermiusApplication.getTermiusAppContext()
                    .getString(R.string.settings_key_enable_sending_ga), true);
            if (!sendingEnabled || AppInstance.getInstance().isProMode()) {
                if (disabledInstance == null) {
                    disabledInstance = new NoOpAnalytics();
                }
                return disabledInstance;
            } else {
                if (instance == null) {
                    instance = new Analytics(TermiusApplication.getTermiusAppContext());
                }
                return instance;
            }
        }
    }

    /**
     * A null context leaves the client and preferences null, which is what the no-op subclass
     * passes. Every public method here that touches the client checks it for null first.
     */
    private Analytics(Context applicationContext) {
        if (applicationContext != null) {
            // The cast requires the passed context to be an Application, otherwise a
            // ClassCastException is thrown here.
            this.amplitudeClient = Amplitude.getInstance()
                    .initialize(applicationContext, applicationContext.getString(R.string.amplitude_api_key))
                    .enableForegroundTracking((Application) applicationContext);
            this.preferences = applicationContext.getSharedPreferences("amplitudeSharedPreferences", Context.MODE_PRIVATE);
            preferences.edit().putString("source", getDefaultSource()).apply();
            // Runs last because the property setters read the client and computePlanName reads the
            // preferences, both assigned just above.
            updateUserProperties();
        }
    }

    /**
     * Copies each entry as a string property. Any JSONException turns the whole result into null,
     * and the caller then skips the event.
     */
    private JSONObject mapToJson(Map<String, String> map) {
        Set<String> keys = map.keySet();
        try {
            JSONObject result = new JSONObject();
            for (String key : keys) {
                result.put(key, map.get(key));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds a one-entry object. On JSONException it returns null and the caller logs nothing.
     */
    private JSONObject pairToJson(String eventName, String param) {
        try {
            JSONObject result = new JSONObject();
            result.put(eventName, param);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    private void setBooleanFlag(String key) {
        preferences.edit().putBoolean(key, true).apply();
    }

    private String getDefaultSource() {
        return "GooglePlay";
    }

    /**
     * Rules in order: pro mode without trial clears the stored purchase flag and gives "Premium";
     * a stored purchase gives "Premium"; otherwise the result is "Free" unless a trial was seen. A
     * trial counts as seen when the stored hadTrial flag is set with no last sync time, or when
     * the app is in pro mode with trial. Choosing "Trial" also stores hadTrial. Example: not pro,
     * no purchase, hadTrial stored and last_sync_datetime empty gives "Trial"; the same state with
     * a sync time set gives "Free".
     */
    private String computePlanName() {
        boolean hadTrial = preferences.getBoolean("hadTrial", false)
                && TextUtils.isEmpty(AppFactory.getInstance().getPreferences().getString("last_sync_datetime", ""));
        boolean isSubscriber = AppInstance.getInstance().isProMode() && AppInstance.getInstance().isTrial();
        boolean isExpiredSubscriber = AppInstance.getInstance().isProMode() && !AppInstance.getInstance().isTrial();
        boolean madePurchase = preferences.getBoolean("madePurchase", false);
        if (isExpiredSubscriber) {
            preferences.edit().putBoolean("madePurchase", false).apply();
            return "Premium";
        }
        if (madePurchase) {
            return "Premium";
        }
        if (!hadTrial && !isSubscriber) {
            return "Free";
        } else {
            markTrialUsed();
            return "Trial";
        }
    }

    public void setUserId(String userId) {
        if (amplitudeClient != null) {
            amplitudeClient.setUserId(userId);
        }
    }

    /**
     * Identify.add increments the numeric user property by the value instead of replacing it;
     * setStringProperty uses set, which replaces.
     */
    public void addIntProperty(String name, int property) {
        if (amplitudeClient != null) {
            Identify userProperties = new Identify().add(name, property);
            amplitudeClient.identify(userProperties);
        }
    }

    public void addStringProperty(String name, String property) {
        if (amplitudeClient != null) {
            Identify userProperties = new Identify().add(name, property);
            amplitudeClient.identify(userProperties);
        }
    }

    /**
     * The Plan property is refreshed just before the event is sent. A null object from pairToJson
     * skips both the refresh and the event.
     */
    public void logEventWithProperty(String key, String name, String property) {
        if (amplitudeClient != null) {
            JSONObject parameter = pairToJson(name, property);
            if (parameter != null) {
                setStringProperty("Plan", computePlanName());
                amplitudeClient.logEvent(key, parameter);
            }
        }
    }

    public void logEventWithProperties(String key, Map<String, String> properties) {
        if (amplitudeClient != null) {
            JSONObject parameters = mapToJson(properties);
            if (parameters != null) {
                setStringProperty("Plan", computePlanName());
                amplitudeClient.logEvent(key, parameters);
            }
        }
    }

    /**
     * Counts only hosts whose type is not local. With three hosts, one of them local, 2 is passed
     * to addIntProperty.
     */
    public void logHostCount(List<Host> hostlist) {
        List<Host> nonLocalHosts = new ArrayList<Host>();
        for (Host host : hostlist) {
            if (host.getHostType() != HostType.local) {
                nonLocalHosts.add(host);
            }
        }
        addIntProperty("Hosts", nonLocalHosts.size());
    }

    public void setEmailVerified(boolean emailVerified) {
        if (emailVerified) {
            setStringProperty("EmailVerified", "Yes");
        } else {
            setStringProperty("EmailVerified", "No");
        }
    }

    public void logAppCrash() {
        if (amplitudeClient != null) {
            logEventWithProperty("App Crash", "app", "androidApp");
        }
    }

    /**
     * The flag is stored under the event name itself, before logging, in the same preferences file
     * as the trial, purchase and source values. Once a name's flag is set, this method never logs
     * that name again.
     */
    public void logEventOnce(String eventName) {
        if (amplitudeClient != null && !preferences.getBoolean(eventName, false)) {
            setBooleanFlag(eventName);
            logEvent(eventName);
        }
    }

    public void setStringProperty(String key, String property) {
        if (amplitudeClient != null) {
            Identify userProperties = new Identify().set(key, property);
            amplitudeClient.identify(userProperties);
        }
    }

    public void setSyncKeyPasswords(boolean isSync) {
        if (isSync) {
            setStringProperty("SyncKeyPasswords", "Yes");
        } else {
            setStringProperty("SyncKeyPasswords", "No");
        }
    }

    public void logSource() {
        addStringProperty("Source", "GooglePlay");
    }

    public void logEvent(String eventName) {
        if (amplitudeClient != null) {
            setStringProperty("Plan", computePlanName());
            amplitudeClient.logEvent(eventName);
        }
    }

    /**
     * Pushes the current account state and item counts as user properties. The user id is set only
     * when an account exists; without one, Email is set to an empty string. Finally it hands this
     * instance to the plan experiment helper.
     */
    public void updateUserProperties() {
        logSource();
        setEmailVerified(AppInstance.getInstance().isEmailVerified());
        setSyncKeyPasswords(AppInstance.getInstance().isSyncKeysAndPasswords());
        setStringProperty("Plan", computePlanName());
        if (AppInstance.getInstance().getAccount() != null) {
            setStringProperty("Email", AppInstance.getInstance().getAccount().getUsername());
            setUserId(AppInstance.getInstance().getAccount().getUsername());
        } else {
            setStringProperty("Email", "");
        }
        logHostCount(AppFactory.getInstance().getHostDBAdapter().getItemsForBaseAdapter());
        addIntProperty("Groups", AppFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
        addIntProperty("Snippets", AppFactory.getInstance().getSnippetDBAdapter().getAllSnippetItems().size());
        addIntProperty("Keys", AppFactory.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().size());
        addIntProperty("Identities", AppFactory.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter().size());
        addIntProperty("PF", AppFactory.getInstance().getRuleDBAdapter().getItemListWhichNotDeleted().size());
        addIntProperty("History", AppInstance.getInstance().getHistoryCount());
        addIntProperty("KnownHosts", AppFactory.getInstance().getKnownHostsDBAdapter().getKnownHostsItems().size());
        ChoosePlanExperiment.helper.trackAssignedGroup(this);
    }

    /**
     * Returns null when there is no client, as in the no-op instance.
     */
    public Long getSessionId() {
        if (amplitudeClient != null) {
            return amplitudeClient.getSessionId();
        }
        return null;
    }

    public String getDeviceId() {
        if (amplitudeClient != null) {
            return amplitudeClient.getDeviceId();
        }
        return null;
    }

    /**
     * Writes to preferences without a null check, so it needs an instance built with a context.
     * The no-op subclass overrides it.
     */
    public void markTrialUsed() {
        preferences.edit().putBoolean("hadTrial", true).apply();
    }

    public String getStoredSource() {
        return preferences.getString("source", getDefaultSource());
    }

    /**
     * Clears the user id and makes the client generate a new device id, so later events carry
     * neither the old user id nor the old device id.
     */
    public void resetUser() {
        if (amplitudeClient != null) {
            amplitudeClient.setUserId(null);
            amplitudeClient.regenerateDeviceId();
        }
    }

    /**
     * Passes a null context, so the inherited client and preferences stay null. Most methods are
     * emptied. logEventWithProperties and logHostCount call the parent, where the null client
     * check or the emptied addIntProperty means nothing is sent. getStoredSource returns an empty
     * string.
     */
    private static class NoOpAnalytics extends Analytics {

        private NoOpAnalytics() {
            super(null);
        }

        @Override
        public void updateUserProperties() {
        }

        @Override
        public void addIntProperty(String name, int property) {
        }

        @Override
        public void addStringProperty(String name, String property) {
        }

        @Override
        public void logEventWithProperty(String key, String name, String property) {
        }

        @Override
        public void logEventWithProperties(String key, Map<String, String> properties) {
            // Reaches the parent, whose null client check stops the event.
            super.logEventWithProperties(key, properties);
        }

        @Override
        public void setEmailVerified(boolean emailVerified) {
        }

        @Override
        public void setSyncKeyPasswords(boolean isSync) {
        }

        @Override
        public void logEvent(String eventName) {
        }

        @Override
        public void resetUser() {
        }

        @Override
        public void setStringProperty(String key, String property) {
        }

        @Override
        public void setUserId(String userId) {
        }

        @Override
        public void logEventOnce(String eventName) {
        }

        @Override
        public void logSource() {
        }

        @Override
        public void logHostCount(List<Host> hostlist) {
            // Counting still runs, but the call to addIntProperty dispatches to this class's empty
            // override.
            super.logHostCount(hostlist);
        }

        @Override
        public void markTrialUsed() {
        }

        @Override
        public String getStoredSource() {
            return "";
        }
    }
}
