/*
 * Holds the ProgressDialog made by the latest show call; isShowing, hide and dismiss act on that
 * one and do nothing before the first show.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner with a line of text, shown while a request is under way.
 */
public class LoadingDialog {

    private final String text;
    private ProgressDialog dialog;

    public LoadingDialog(String text) {
        this.text = text;
    }

    /**
     * Each call replaces the held dialog, so later hide or dismiss calls reach only the newest
     * one.
     */
    public void show(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        // The back key and taps outside cannot close it; only hide or dismiss can.
        dialog.setCancelable(false);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * hide only hides the window, while dismiss tears the dialog down.
     */
    public void hide() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
