/*
 * A file manager over an S3 bucket session that reports itself as S3 and returns the bucket name
 * it was built with.
 */
package com.server.auditor.ssh.client.sftp.aws.manager;

import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

/**
 * Browses an S3 bucket.
 */
public class S3SftpManager extends SftpManager {

    private final String bucketName;

    public S3SftpManager(FileSystemSession session, String bucketName) {
        // Passes 0 and null as the base constructor's other two arguments.
        super(session, 0, null);
        this.bucketName = bucketName;
    }

    @Override
    public boolean isS3Manager() {
        return true;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }
}
