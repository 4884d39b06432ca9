/*
 * Resets the terminal font preference to the Source Code Pro path when it holds the Operator Mono
 * path, and leaves any other value or a missing key unchanged.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public final class FontPreferenceMigration implements MigrationStep {

    private final String defaultFontPath = "fonts/SourceCodePro-Medium.ttf";
    private final String operatorFontPath = "fonts/OperatorMono-Medium.ttf";
    private final String fontPreferenceKey = "fontTerminal";

    @Override
    public void migrate(SharedPreferences preferences) {
        // Any exception is swallowed so that the migrator can still finish. One example is a
        // non-string value under the key.
        try {
            if (preferences.contains(fontPreferenceKey)
                    && operatorFontPath.equals(preferences.getString(fontPreferenceKey, ""))) {
                preferences.edit().putString(fontPreferenceKey, defaultFontPath).apply();
            }
        } catch (Exception e) {
            // A failed font migration leaves the stored value as it is
        }
    }
}
