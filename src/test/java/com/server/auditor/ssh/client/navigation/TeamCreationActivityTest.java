/*
 * Tests the screen that sends team setup instructions to a manager's email, against a local
 * account server that records each address it is asked for. The signed-in owner is set up both on
 * the server and in app storage before the activity is built. Each test clicks a button or presses
 * done, then waits for the invite screen to replace the form. One test points the app at a raw
 * socket to control when the reply arrives, so that it covers a screen stopped or destroyed in the
 * middle of a request.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.AppTestRunner;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.Wait;
import com.server.auditor.ssh.client.app.ApiKey;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;

import accountserver.AccountServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TeamCreationActivityTest {

    private AccountServer server;
    private ActivityController<TeamCreationActivity> controller;
    private TeamCreationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(0);
        AppFactory.getInstance().getPreferences().edit().putString(RetrofitHelper.BASE_URL_SETTING, server.getBaseUrl()).commit();
        JsonObject account = new JsonObject();
        account.addProperty("email", "owner@example.com");
        account.addProperty("key", "k");
        server.accounts.put("owner@example.com", account);
        // The owner's email stored here is the address the own-email test expects to be sent.
        TermiusStorage.setApiKey(new ApiKey("owner@example.com", "k"));
        controller = Robolectric.buildActivity(TeamCreationActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText field() {
        return activity.findViewById(R.id.managers_email_field);
    }

    /**
     * The invite screen counts as shown once its fragment occupies the container.
     */
    private boolean inviteShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InviteSentFragment;
    }

    @Test
    public void sendsTheManagersEmail() {
        field().setText("boss@example.com");
        activity.findViewById(R.id.send_invite_button).performClick();
        Wait.until("the invite screen", this::inviteShown);
        assertEquals(List.of("boss@example.com"), server.teamInstructionRequests);
    }

    @Test
    public void leavingWhileSending() throws Exception {
        Set<Thread> before;
        // Port 0 on loopback with a backlog of 1: the app's request connects but gets no answer
        // until the test writes one.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppFactory.getInstance().getPreferences().edit().putString(RetrofitHelper.BASE_URL_SETTING,
                    "http://127.0.0.1:" + slow.getLocalPort() + "/").commit();
            field().setText("boss@example.com");
            activity.findViewById(R.id.send_invite_button).performClick();
            ShadowLooper.idleMainLooper();
            // Stopping and saving state before the reply means the reply is handled after the
            // state was saved.
            controller.pause().stop().saveInstanceState(new Bundle());
            try (Socket call = slow.accept()) {
                // A bare HTTP reply whose Content-Length of 2 covers the body "{}".
                call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes());
                // The invite screen still appears even though the reply came after the activity
                // stopped.
                Wait.until("the invite screen", this::inviteShown);
            }

            // A closed screen stops its request and its worker thread.
            before = Thread.getAllStackTraces().keySet();
            // The thread snapshot taken just above lets the wait below tell the worker this send
            // starts apart from threads that already existed.
            controller = Robolectric.buildActivity(TeamCreationActivity.class).setup();
            activity = controller.get();
            field().setText("boss@example.com");
            activity.findViewById(R.id.send_invite_button).performClick();
            ShadowLooper.idleMainLooper();
            // Destroyed before any reply; the second accept then takes the pending connection and
            // closes it unanswered.
            controller.pause().stop().destroy();
            slow.accept().close();
        }
        // Executor threads with default names begin with "pool-". The wait passes once no such
        // thread remains that is new since the snapshot.
        Wait.until("the worker's end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
        ShadowLooper.idleMainLooper();
        // Neither the dropped request nor the end of its worker shows a toast after the screen is
        // gone.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void doneOnTheKeyboardSends() {
        field().setText("boss@example.com");
        // The keyboard's done action sends just as the button does.
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        Wait.until("the invite screen", this::inviteShown);
        assertEquals(List.of("boss@example.com"), server.teamInstructionRequests);
    }

    @Test
    public void iAmResponsibleSendsTheOwnEmail() {
        // Sends the signed-in owner's own address without reading the field.
        activity.findViewById(R.id.i_am_responsible_button).performClick();
        Wait.until("the invite screen", this::inviteShown);
        assertEquals(List.of("owner@example.com"), server.teamInstructionRequests);
    }

    @Test
    public void refusedNoNetworkAndEmpty() {
        // An empty field sends nothing and shows no toast.
        activity.findViewById(R.id.send_invite_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());

        // With no active network, the send is refused with a toast and the screen stays open.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        field().setText("boss@example.com");
        activity.findViewById(R.id.send_invite_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Network is unreachable! Try later.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        // With the network back, an invalid address yields the "Bad request" toast, closes the
        // screen as cancelled and leaves the server's list empty.
        field().setText("not an email");
        activity.findViewById(R.id.send_invite_button).performClick();
        Wait.until("the screen to close", activity::isFinishing);
        assertEquals("Bad request", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(server.teamInstructionRequests.isEmpty());
    }
}
