package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens: a subclass lays out its own frame around the content.
 */
public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    protected void setContentLayout(int layoutId) {
        setContentView(layoutId);
    }

    /**
     * Keeps the screen's root clear of the system bars, and the content inside it.
     */
    protected void setupRootView(View rootView, ViewGroup content) {
        rootView.setFitsSystemWindows(true);
        content.setClipToPadding(false);
    }
}
