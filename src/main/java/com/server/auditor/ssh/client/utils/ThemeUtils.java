/*
 * Maps each Theme constant to a style resource and applies that style to an activity.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;

import com.server.auditor.ssh.client.R;

public final class ThemeUtils {

    public enum Theme {
        DefaultDark(R.style.AppTheme_DefaultDark),
        SemiTransparent(R.style.AppTheme_SemiTransparent);

        private final int style;

        Theme(int style) {
            this.style = style;
        }
    }

    private ThemeUtils() {
    }

    /**
     * Android applies the style only if setTheme runs before the activity inflates its views.
     */
    public static void setTheme(Activity activity, Theme theme) {
        activity.setTheme(theme.style);
    }
}
