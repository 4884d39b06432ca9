package com.server.auditor.ssh.client.ssh.keepalive;

import android.content.SharedPreferences;

/**
 * How often an idle connection is kept alive, in seconds (0 for never), from the settings.
 */
public class KeepAliveSettings {

    private final SharedPreferences preferences;

    public KeepAliveSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getKeepAliveInterval() {
        return Integer.parseInt(preferences.getString("keep_alive_interval", "0"));
    }

    public boolean getKeepAliveWantReply() {
        return preferences.getBoolean("keep_alive_want_reply", true);
    }
}
