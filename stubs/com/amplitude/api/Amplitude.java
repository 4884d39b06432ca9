package com.amplitude.api;

/**
 * Stand-in for the analytics service's client library, which is not served here: one client
 * that keeps what it is sent and sends nothing.
 */
public final class Amplitude {

    private static final AmplitudeClient instance = new AmplitudeClient();

    private Amplitude() {
    }

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
