/*
 * Reads the signed-in account from the preferences anew on every getInstance call, so an instance
 * taken earlier does not see later changes. setApiKey writes both entries together through apply.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * The account's credentials as stored in the preferences; apiKey is null while no one is signed
 * in.
 */
public final class TermiusStorage {

    private static final String USERNAME = "sa_username";
    private static final String KEY = "sa_api_key";

    public final ApiKey apiKey;

    private TermiusStorage(SharedPreferences preferences) {
        String username = preferences.getString(USERNAME, null);
        // Only the user name decides whether someone is signed in: with a stored user name but no
        // key, apiKey still exists and its key is null.
        apiKey = username == null ? null : new ApiKey(username, preferences.getString(KEY, null));
    }

    public static TermiusStorage getInstance() {
        return new TermiusStorage(AppFactory.getInstance().getPreferences());
    }

    public static void setApiKey(ApiKey apiKey) {
        AppFactory.getInstance().getPreferences().edit()
                .putString(USERNAME, apiKey.username).putString(KEY, apiKey.key).apply();
    }
}
