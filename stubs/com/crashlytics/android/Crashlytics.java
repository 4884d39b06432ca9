package com.crashlytics.android;

/**
 * Stand-in for the crash reporting service, which is not served here: a logged exception is
 * printed and sent nowhere.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        System.err.println("Crashlytics.logException: " + throwable);
    }
}
