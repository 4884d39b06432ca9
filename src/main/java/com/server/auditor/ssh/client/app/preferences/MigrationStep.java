package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

/**
 * One step of PreferencesMigrator: brings the stored preferences from one version to the next.
 */
public interface MigrationStep {
    void migrate(SharedPreferences preferences);
}
