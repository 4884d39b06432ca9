/*
 * Runs the pending preference migration steps in array order, starting from the stored
 * preferences_version, and then records the step count as the new version.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferencesMigrator {

    /**
     * The stored version is an index into this array, so new steps must be appended at the end.
     */
    private static final MigrationStep[] steps = new MigrationStep[]{new MigrationStepOne(), new MigrationStepTwo(),
            new MigrationStepThree(), new MigrationStepFour(), new MigrationStepFive(), new MigrationStepSix(),
            new MigrationStepSeven(), new ApiMigrationStep(), new FontPreferenceMigration()};

    public static void migrate(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final int version = preferences.getInt("preferences_version", 0);
        if (version != steps.length) {
            // For example, a stored version of 7 runs indices 7 and 8 and then saves 9.
            for (int i = version; i < steps.length; i++) {
                steps[i].migrate(preferences);
            }
            preferences.edit().putInt("preferences_version", steps.length).apply();
        }
    }

}
