package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.server.auditor.ssh.client.app.preferences.PreferencesMigrator;

/**
 * The app's start: keeps the application context, brings the stored preferences up to date and
 * opens the database.
 */
public class TermiusApplication extends Application {

    private static Context sContext;

    public static Context getTermiusAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        PreferencesMigrator.migrate(this);
        AppFactory.init(this);
    }
}
