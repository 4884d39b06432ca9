/*
 * Marks the preferences as API-migrated unless a non-empty SA_KEY string is already stored.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;
import android.text.TextUtils;

public final class ApiMigrationStep implements MigrationStep {

    @Override
    public void migrate(SharedPreferences preferences) {
        if (!TextUtils.isEmpty(preferences.getString("SA_KEY", ""))) {
            return;
        }
        // The flag is written with apply, so the write happens asynchronously and nothing here
        // waits for disk.
        preferences.edit().putBoolean("sharedPreferencesIsAPIMigrated", true).apply();
    }
}
