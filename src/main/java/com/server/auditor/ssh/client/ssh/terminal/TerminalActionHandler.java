/*
 * Handles bottom-panel actions on a terminal view: pasting clipboard text at once or typed out one
 * character at a time, copying selected text to the clipboard, and opening a web search for
 * selected text. Every action ends by notifying the optional state listener. The copy and search
 * actions also request a redraw and leave copy mode. The clipboard manager is fetched once in the
 * constructor and shared by all actions.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.listeners.BottomPanelActionListener;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerminalActionHandler implements BottomPanelActionListener {

    private Context context;
    private TerminalView terminalView;
    private ClipboardManager clipboardManager;
    private OnStateChangedListener stateListener;
    private Runnable pendingTypeRunnable;
    private Handler handler;

    public interface OnStateChangedListener {
        void onStateChanged();
    }

    public TerminalActionHandler(Context context, TerminalView terminalView) {
        this.context = context;
        this.terminalView = terminalView;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private CharSequence getClipText(ClipData clipData) {
        // Only the first item is used; a null clip or one with no items gives an empty string.
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            // Handle both uris and text.
            return item.coerceToText(context);
        }

        return "";
    }

    private void notifyStateChanged() {
        if (stateListener != null) {
            stateListener.onStateChanged();
        }
    }

    @Override
    public void paste() {
        // With no primary clip nothing is inserted and copy mode is unchanged, but the listener is
        // still notified.
        if (clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            String pText = getClipText(clipData).toString();
            terminalView.setCopyMode(false);
            terminalView.insertText(pText);
        }
        notifyStateChanged();
    }

    @Override
    public void copyText(int sessionId, CharSequence copiedText) {
        // Null or empty text skips the clipboard write and the toast; the redraw, the notification
        // and leaving copy mode happen in every case.
        if (!TextUtils.isEmpty(copiedText)) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, copiedText));
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }
        terminalView.postInvalidate();
        notifyStateChanged();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchGoogle(int sessionId, String copiedText) {
        if (!TextUtils.isEmpty(copiedText)) {
            try {
                // Uri.encode percent-encodes the text, so "ls -la" becomes the query ls%20-la.
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.google.com/search?q=" + Uri.encode(copiedText)));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }
        terminalView.postInvalidate();
        notifyStateChanged();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchServerFault(int sessionId, String copiedText) {
        if (!TextUtils.isEmpty(copiedText)) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://serverfault.com/search?q=" + Uri.encode(copiedText)));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }
        terminalView.postInvalidate();
        notifyStateChanged();
        terminalView.setCopyMode(false);
    }

    public void setStateListener(OnStateChangedListener stateListener) {
        this.stateListener = stateListener;
    }

    // Types the text one character at a time with short random delays.
    public void animatePaste(final String pText) {
        // The clipboard check only decides whether typing starts; the characters come from pText,
        // not from the clipboard.
        if (clipboardManager.hasPrimaryClip()) {
            terminalView.setCopyMode(false);
            final AtomicInteger position = new AtomicInteger();
            // Each call stops the runnable an earlier call posted, then replaces handler and
            // pendingTypeRunnable. It must be called on a thread with a Looper.
            if (handler != null) {
                handler.removeCallbacks(pendingTypeRunnable);
            }
            handler = new Handler();
            final Random random = new Random();
            pendingTypeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Inserts the character at position, then advances it. pText must be non-empty,
                    // because the first run always takes one character.
                    terminalView.insertText(pText.substring(position.get(), position.incrementAndGet()));
                    if (position.get() < pText.length()) {
                        // Each later character waits 1 to 100 ms, since nextInt(100) gives 0 to
                        // 99. For "ab", the first run inserts "a" and position becomes 1, which is
                        // less than 2, so it reposts. The second run inserts "b", position reaches
                        // 2, and typing stops.
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            // The first character is typed after 10 ms.
            handler.postDelayed(pendingTypeRunnable, 10);
        }
        notifyStateChanged();
    }
}
