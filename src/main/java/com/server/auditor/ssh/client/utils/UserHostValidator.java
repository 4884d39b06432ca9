/*
 * Accepts a string only when splitting on "@" gives exactly two non-empty parts, so "user@host"
 * passes while "@host", "user@" and "a@b@c" are all rejected.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

public class UserHostValidator {

    public static boolean isUserAtHost(String uri) {
        if(TextUtils.isEmpty(uri)) {
            return false;
        }
        if(!uri.contains("@")) {
            return false;
        }
        String[] uriParts = uri.split("@");
        if(uriParts.length != 2) {
            return false;
        }
        String usernamePart = uriParts[0];
        if(usernamePart.isEmpty()) {
            return false;
        }
        String hostPart = uriParts[1];
        return !hostPart.isEmpty();
    }
}
