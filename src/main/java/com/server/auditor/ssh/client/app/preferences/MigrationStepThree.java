package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

/**
 * What this step changed in older releases is not part of this source, so it leaves the
 * preferences as they are; it keeps its place in PreferencesMigrator's numbering.
 */
public final class MigrationStepThree implements MigrationStep {

    @Override
    public void migrate(SharedPreferences preferences) {
    }
}
