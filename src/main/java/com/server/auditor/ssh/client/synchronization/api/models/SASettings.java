/*
 * Copies two device preferences into an object that Gson sends as the account settings body; with
 * the Expose filter that RetrofitHelper's Gson uses, only these two annotated fields are written,
 * under their serialized names.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.R;

/**
 * The device's settings that an account keeps, read from the preferences.
 */
public class SASettings {

    @Expose
    @SerializedName("terminal_font")
    private String mTerminalFont;

    @Expose
    @SerializedName("sync_identities")
    private boolean mSyncIdentities;

    public SASettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the bundled medium Source Code Pro font path when no font was ever chosen.
        mTerminalFont = preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");
        // The key comes from a string resource, and the flag stays off unless the user turned it
        // on.
        mSyncIdentities = preferences.getBoolean(context.getString(R.string.settings_key_sync_identities), false);
    }
}
