package com.server.auditor.ssh.client.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The bus the app's screens and sessions talk over.
 */
public final class EventBusHelper {

    private EventBusHelper() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
