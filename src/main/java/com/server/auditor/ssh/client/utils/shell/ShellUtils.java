package com.server.auditor.ssh.client.utils.shell;

import android.content.Context;

import java.io.File;

public final class ShellUtils {

    private ShellUtils() {
    }

    /**
     * Where a binary the app installs for its local terminal lives, under the app's files.
     */
    public static String getBinaryPath(Context context, String name) {
        return new File(new File(context.getFilesDir(), "bin"), name).getPath();
    }
}
