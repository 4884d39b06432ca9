package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.server.auditor.ssh.client.app.preferences.PreferencesMigrator;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

/**
 * The app's start: keeps the application context, brings the stored preferences up to date, opens
 * the database and binds the session service.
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
        SessionManager.getInstance().bindService(this);
    }
}
