/*
 * Keeps events, their properties and user properties in memory for tests to read back. Unlike the
 * Amplitude SDK, logEvent uploads nothing and enableForegroundTracking registers no lifecycle
 * callbacks.
 */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (see Amplitude): keeps the events it is sent with their properties, the user's
 * properties, the user id, and session and device ids of its own. "add" adds numbers to what a
 * property holds; text replaces it.
 */
public class AmplitudeClient {

    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> eventProperties = new ArrayList<>();
    private final Map<String, Object> userProperties = new LinkedHashMap<>();
    private String userId;
    private String deviceId = UUID.randomUUID().toString();
    private long sessionId = -1;

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        sessionId = System.currentTimeMillis();
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application application) {
        return this;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void identify(Identify identify) {
        userProperties.putAll(identify.set);
        for (Map.Entry<String, Object> entry : identify.add.entrySet()) {
            Object old = userProperties.get(entry.getKey());
            userProperties.put(entry.getKey(), old instanceof Integer && entry.getValue() instanceof Integer
                    ? (Integer) old + (Integer) entry.getValue() : entry.getValue());
        }
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    public synchronized void logEvent(String eventType, JSONObject properties) {
        events.add(eventType);
        eventProperties.add(properties);
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public synchronized void regenerateDeviceId() {
        deviceId = UUID.randomUUID().toString();
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> getEventProperties() {
        return new ArrayList<>(eventProperties);
    }

    public synchronized Map<String, Object> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    public synchronized String getUserId() {
        return userId;
    }
}
