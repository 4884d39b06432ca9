package com.server.auditor.ssh.client.utils;

import java.net.URI;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The address that stands for this device's own shell and files.
     */
    public static URI getLocalUri() {
        return URI.create("local://localhost");
    }
}
