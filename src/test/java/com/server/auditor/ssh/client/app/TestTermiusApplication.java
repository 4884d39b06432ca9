package com.server.auditor.ssh.client.app;

import android.content.ComponentName;
import android.content.Intent;

import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application as Robolectric runs it: Android would create the started session service and
 * hand its binder to whoever binds; Robolectric leaves that to the test, so it is done here.
 */
public class TestTermiusApplication extends TermiusApplication {

    @Override
    public void onCreate() {
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SessionStorageService.class),
                service.onBind(new Intent(this, SessionStorageService.class)));
        super.onCreate();
    }
}
