/*
 * Attaches the terminal view to a session looked up in SessionManager by id, and feeds the
 * bottom-panel buttons the current selection through a TerminalActionHandler. A two-tab layout
 * swaps the terminal for the file container. The id is read on create and again on each new
 * intent, and the file fragment is added on the first use of the menu item with that id. The event
 * bus registration runs from onCreate to onDestroy, and only tab-showing events arrive through it.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpTerminalFragment;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.server.auditor.ssh.client.utils.PendingAction;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the terminal session whose id the "parameter_history" extra gives. The bottom panel
 * pastes, copies and searches the text selected after a long press. The SFTP menu item opens the
 * session's files in a second tab; the tabs show once the file panel asks for them.
 */
public class TerminalActivity extends AppCompatActivity {

    public static final String EXTRA_SESSION_ID = "parameter_history";

    /**
     * Asks the screen to show its tabs.
     */
    public static class ShowTabsEvent {
    }

    private TerminalView terminalView;
    private TerminalActionHandler actionHandler;
    /**
     * Stays -1 until an intent is read, and -1 again if a later intent has no id.
     */
    private int sessionId = -1;

    /**
     * Runs the action on the activity's current session, or silently drops it when no session is
     * stored under that id.
     */
    public static void connectSessionPerformActionInRunnable(TerminalActivity activity, PendingAction action) {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(activity.sessionId);
        if (session != null) {
            action.perform(session);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);
        terminalView = findViewById(R.id.terminal_view);
        actionHandler = new TerminalActionHandler(this, terminalView);
        // Turns on copy mode and returns false, so the view's own long-press handling still runs
        // after this one.
        terminalView.setOnLongClickListener(v -> {
            terminalView.setCopyMode(true);
            return false;
        });
        findViewById(R.id.paste_button).setOnClickListener(v -> actionHandler.paste());
        // Each button reads the selection at the moment of the click.
        findViewById(R.id.copy_button).setOnClickListener(v -> actionHandler.copyText(sessionId, selection()));
        findViewById(R.id.google_button).setOnClickListener(v -> actionHandler.searchGoogle(sessionId, selection()));
        findViewById(R.id.serverfault_button).setOnClickListener(v ->
                actionHandler.searchServerFault(sessionId, selection()));
        TabLayout tabs = findViewById(R.id.tabLayout);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the terminal and tab 1 shows the file container; the other view is
                // hidden completely.
                terminalView.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.sftp_container).setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The session is attached before registering for events, so a tab event never arrives
        // before a session is shown.
        showSession(getIntent());
        EventBusHelper.getInstance().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.terminal_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.open_sftp) {
            return super.onOptionsItemSelected(item);
        }
        // The fragment is added only once, with the current session id, and later selections reuse
        // it.
        if (getSupportFragmentManager().findFragmentById(R.id.sftp_container) == null) {
            SftpTerminalFragment sftp = new SftpTerminalFragment();
            Bundle args = new Bundle();
            args.putInt(SftpFragment.ARG_SESSION_ID, sessionId);
            sftp.setArguments(args);
            // commitNow adds the fragment at once, so it is in place before the tab switch makes
            // its container visible.
            getSupportFragmentManager().beginTransaction().add(R.id.sftp_container, sftp).commitNow();
        }
        ((TabLayout) findViewById(R.id.tabLayout)).getTabAt(1).select();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest session id.
        setIntent(intent);
        showSession(intent);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    private String selection() {
        // Negative bounds clamp to 0, and an end before the start clamps to the start. For
        // example, -1 and -1 give 0 and 0, which is an empty string.
        int start = Math.max(0, terminalView.getSelectionStart());
        int end = Math.max(start, terminalView.getSelectionEnd());
        return terminalView.getText().subSequence(start, end).toString();
    }

    private void showSession(Intent intent) {
        // The id is stored even when no session exists under it; in that case the view and title
        // are left as they were.
        sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionId);
        if (session != null) {
            terminalView.attachSession(session);
            setTitle(session.getTitle());
            terminalView.requestFocus();
        }
    }

    /**
     * Delivered on the main thread, so the tab layout can be shown directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTabs(ShowTabsEvent event) {
        TabLayout tabs = findViewById(R.id.tabLayout);
        tabs.setVisibility(View.VISIBLE);
    }
}
