/*
 * Boots the app under Robolectric against a local account server and opens its launcher activity
 * the way a launcher intent would. It then dumps the visible text of the first screen to standard
 * output; nothing is asserted.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import accountserver.AccountServer;

/**
 * The README's start: Robolectric creates the application as the host does; this starts the
 * account server stand-in, points the app at it, launches the launcher activity and prints what
 * its screen shows. Run it with -Dtest=AppStart.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AccountServer server = AccountServer.start(0);
        // commit writes synchronously, so the base URL is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(RetrofitHelper.BASE_URL_SETTING, server.getBaseUrl()).commit();
        System.out.println("account server: " + server.getBaseUrl());
        // Prints 0 when no preference version has been stored.
        System.out.println("preferences_version: "
                + PreferenceManager.getDefaultSharedPreferences(context).getInt("preferences_version", 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Only activities in the app's own package can match, because the intent is restricted to
        // it; the first match is used.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("no launcher activity");
            return;
        }
        String name = launchers.get(0).activityInfo.name;
        // setup drives the activity through create, start and resume to a visible window. The
        // explicit class name makes the intent match the class being built.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                main.setClassName(context, name)).setup().get();
        // Runs work the activity posted during startup, so the printout shows its result.
        ShadowLooper.idleMainLooper();
        System.out.println("screen: " + name);
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a button or an edit field, prints its class name, its
        // text and, if set, its hint in brackets.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
