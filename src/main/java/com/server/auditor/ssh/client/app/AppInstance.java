package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;

/**
 * The account's state. Pro mode and the trial are what the account server last said of the
 * account; nothing on the device grants them.
 */
public final class AppInstance {

    public static final String PRO_MODE = "sa_pro_mode";
    public static final String TRIAL = "sa_is_trial";
    public static final String EMAIL_VERIFIED = "sa_email_verified";

    private static final AppInstance sInstance = new AppInstance();

    public static AppInstance getInstance() {
        return sInstance;
    }

    private SharedPreferences preferences() {
        return AppFactory.getInstance().getPreferences();
    }

    public ApiKey getAccount() {
        return TermiusStorage.getInstance().apiKey;
    }

    public boolean isUserLoggedIn() {
        return getAccount() != null;
    }

    /**
     * True during a trial too.
     */
    public boolean isProMode() {
        return isUserLoggedIn() && preferences().getBoolean(PRO_MODE, false);
    }

    public boolean isProUser() {
        return isProMode();
    }

    public boolean isTrial() {
        return isUserLoggedIn() && preferences().getBoolean(TRIAL, false);
    }

    public boolean isEmailVerified() {
        return preferences().getBoolean(EMAIL_VERIFIED, false);
    }

    public boolean isSyncKeysAndPasswords() {
        return preferences().getBoolean(
                TermiusApplication.getTermiusAppContext().getString(R.string.settings_key_sync_identities), false);
    }

    /**
     * Without an account nothing is synced, so everything is stored only here.
     */
    public boolean isLocalStorageEnabled() {
        return !isUserLoggedIn();
    }

    public boolean isAutoCompleteAvailable() {
        return isProMode();
    }

    public int getHistoryCount() {
        return AppFactory.getInstance().getLastConnectionDBAdapter().getItemListWhichNotDeleted().size();
    }

    /**
     * Remembers that this device started a trial; whether the account is in one is the server's
     * word.
     */
    public void onTrialStarted() {
        preferences().edit().putBoolean("sa_trial_started", true).apply();
    }
}
