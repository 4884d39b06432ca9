/*
 * Holds a permission request's code, the permissions asked for and their grant results, so a
 * subscriber can pass them on to the file browser.
 */
package com.server.auditor.ssh.client.sftp.fragments;

/**
 * A storage permission answer, handed on to the file browser.
 */
public class SftpPermissionResultEvent {

    private final int requestCode;
    /**
     * The arrays are kept as the references passed in, so any later change by the sender shows
     * through the getters.
     */
    private final String[] permissions;
    private final int[] grantResults;

    public SftpPermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
