/*
 * Checks the terminal's action panel and posted actions against a local /bin/sh session. Before
 * each test a plain activity starts the session, and the terminal activity is built from the
 * intent that start produced. The terminal view and clipboard are then kept in fields. Assertions
 * read the shell's output from the view's text and also check clipboard contents, toasts and
 * started intents.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;

import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActionHandler;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivityRunnable;
import com.valmenex.terminal.view.TerminalView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TerminalActionsTest extends SessionFixture {

    private TerminalActivity activity;
    private TerminalView view;
    private ClipboardManager clipboard;

    @Before
    public void openLocalTerminal() {
        Activity hosts = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalConnectionManager.startTerminalSession(hosts, new Host("localhost", "Local", new LocalProperties("/bin/sh")));
        Intent intent = awaitStarted(TerminalActivity.class);
        activity = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.terminal_view);
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Polls because shell output arrives asynchronously, and it matches anywhere in the screen
     * text, so earlier output with the same text also satisfies it.
     */
    private void awaitOutput(String text) {
        Wait.until(text, () -> view.getText().toString().contains(text));
    }

    /**
     * A long click enters selection mode, then the first occurrence is selected. The text must
     * already be on screen, since indexOf returns -1 otherwise.
     */
    private void select(String text) {
        activity.findViewById(R.id.terminal_view).performLongClick();
        int start = view.getText().toString().indexOf(text);
        Selection.setSelection((Spannable) view.getText(), start, start + text.length());
    }

    @Test
    public void panelPastesCopiesAndSearches() {
        // Only the shell expands $((2+3)), so pasted-5 appears once the command has run, not as
        // soon as it is typed.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "echo pasted-$((2+3))\n"));
        activity.findViewById(R.id.paste_button).performClick();
        awaitOutput("pasted-5");

        select("pasted-5");
        activity.findViewById(R.id.copy_button).performClick();
        // Copying puts just the selected text on the clipboard.
        assertEquals("pasted-5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_finished), ShadowToast.getTextOfLatestToast());
        // Copying also ends text selection.
        assertFalse(view.isTextSelectable());

        select("pasted-5");
        activity.findViewById(R.id.google_button).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The selected text becomes the search query.
        assertEquals("http://www.google.com/search?q=pasted-5", search.getDataString());
        view.setCopyMode(true);
        // An empty selection in copy mode starts no search and still ends selection.
        Selection.setSelection((Spannable) view.getText(), 0, 0);
        activity.findViewById(R.id.serverfault_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(view.isTextSelectable());
        new TerminalActionHandler(activity, view).searchServerFault(0, "a b");
        // Called directly, the query's space is encoded as %20.
        assertEquals("http://serverfault.com/search?q=a%20b", shadowOf(activity).getNextStartedActivity().getDataString());

        // A second paste stops the first, which has typed only its newline.
        TerminalActionHandler actions = new TerminalActionHandler(activity, view);
        actions.animatePaste("\n" + "x".repeat(30));
        // Ten milliseconds of main-looper time let the first paste type only its leading newline.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        actions.animatePaste("echo typed-$((4*4))\n");
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // After another ten milliseconds the second paste has not yet been typed and run.
        assertFalse(view.getText().toString().contains("typed-16"));
        // Five seconds of looper time let the animated paste finish typing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        awaitOutput("typed-16");
    }

    @Test
    public void postedRunnablePerformsTheActionOnTheSession() {
        // The runnable hands the activity's session to the lambda, and the shell prints acted-7
        // from $((6+1)).
        view.post(new TerminalActivityRunnable(activity, session -> session.write("echo acted-$((6+1))\n")));
        awaitOutput("acted-7");
    }
}
