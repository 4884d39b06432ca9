package com.server.auditor.ssh.client.sftp;

public interface SizeCalcListener {
    /**
     * The size in bytes of the chosen files, folders counted with all they hold.
     */
    void onSizeCalculated(long size);
}
