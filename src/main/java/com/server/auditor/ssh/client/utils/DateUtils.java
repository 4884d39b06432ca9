package com.server.auditor.ssh.client.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the database stores them: UTC, to the second.
 */
public final class DateUtils {

    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toTimestamp(Date date) {
        return format().format(date);
    }

    /**
     * Null for text that is no such date.
     */
    public static Date parseDate(String timestamp) {
        try {
            return timestamp == null ? null : format().parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }
}
