/*
 * Turns a saved connection, or AWS credentials plus a bucket, into a file-browser manager and
 * hands it to a SftpConnectionListener. connect sends ssh and telnet types to connectRemote, which
 * reuses an already connected SFTP session from SessionManager or asks it to open one. Local
 * connections go to connectLocal on the UI thread. connectS3 builds an S3-backed session directly.
 * Each path wraps a transport in a FileSystemSession, and successful remote or S3 connections log
 * an analytics event.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.wrappers.LocalFileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.common.base.SessionHandle;
import com.valmenex.terminal.transport.s3.S3FileSystemTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.sessions.SessionConnectionCallback;
import com.server.auditor.ssh.client.sftp.aws.manager.S3SftpManager;
import com.server.auditor.ssh.client.utils.UriUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.net.URI;

import timber.log.Timber;

public class SftpConnector {

    public static final URI LOCAL_URI = UriUtils.getLocalUri();
    /**
     * Shared connection object describing the device itself: the local URI's host, the label
     * "Local", and a shell path as its properties.
     */
    public static final Connection LOCAL_CONNECTION;
    private TerminalSession terminalSession;
    private Activity activity;

    static {
        LOCAL_CONNECTION = new Host(LOCAL_URI.getHost(), "Local", new LocalProperties("/system/bin/sh"));
    }

    /**
     * The activity is required because it supplies UI-thread posting and the failure message
     * string, so a null one is rejected here rather than later inside a callback.
     */
    public SftpConnector(Activity activity) {
        Timber.d("create new SFTP manager");
        this.activity = activity;
        if (this.activity == null) {
            throw new NullPointerException();
        }
    }

    private FileSystemSession createS3Session(AmazonS3Client client, Bucket bucket) {
        S3FileSystemTransport transport =
                new S3FileSystemTransport(client, bucket);
        return new FileSystemSession(transport);
    }

    private void onConnectionEstablished() {
        Analytics.getInstance().logEventWithProperty("Connection Established", "Type", "SFTP");
    }

    /**
     * Runs synchronously and, unlike the remote and S3 paths, logs no analytics event.
     */
    private void connectLocal(Connection connection, SftpConnectionListener connectionListener) {
        FileSystemSession sftpSession = createLocalSession();
        BaseSftpManager sftpManager = new SftpManager(sftpSession, connection.getId(), connection);
        connectionListener.onConnected(sftpManager);
    }

    private void connectRemote(final SftpConnectionListener listener, final Connection connection, final long connectionId) {
        // The SFTP session is looked up by the connection's own id, while the terminal session
        // uses the connectionId argument; both are narrowed to int.
        FileSystemSession sftpSession = SessionManager.getInstance().getLibTermiusSftpSession((int)connection.getId());
        terminalSession = null;
        // A failed terminal lookup is only printed, which leaves terminalSession null, so the
        // manager is built without one.
        try {
            terminalSession = SessionManager.getInstance().getTerminalSession((int) connectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An existing connected session is reused and reported at once on the caller's thread;
        // otherwise a new one is requested.
        if (sftpSession != null && sftpSession.isConnected()) {
            listener.onConnected(new SftpManager(sftpSession, connection.getId(), connection, terminalSession));
            onConnectionEstablished();
        } else {
            SessionManager.getInstance().connectSftpSession(connection, (int)connection.getId(), new SessionConnectionCallback() {
                @Override
                public void onSessionConnected(SessionHandle handle) {
                    // The handle is cast to FileSystemSession, and terminalSession is read from
                    // the field at the moment the session connects.
                    final BaseSftpManager sftpManager = new SftpManager((FileSystemSession) handle,
                            connection.getId(), connection, terminalSession);
                    // Only the success report is posted to the UI thread. The disconnect and
                    // failure reports below run on whatever thread the callback uses.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnected(sftpManager);
                            onConnectionEstablished();
                        }
                    });
                }

                @Override
                public void onSessionDisconnected(SessionHandle handle) {
                    listener.onDisconnected();
                }

                @Override
                public void onSessionConnectFailed(int reason) {
                    listener.onConnectionFailed(activity.getString(R.string.toast_wireless_connecint_failed));
                }
            });
        }
    }

    private FileSystemSession createLocalSession() {
        LocalFileSystemSessionTransport transport = new LocalFileSystemSessionTransport();
        return new FileSystemSession(transport);
    }

    public void connectS3(BasicAWSCredentials credentials, Bucket bucket, SftpConnectionListener sftpConnectionListener) {
            // Both the access key and the secret must be non-empty. If either is missing, the
            // listener gets an immediate failure with a fixed message and no client is built.
            if (!TextUtils.isEmpty(credentials.getAWSAccessKeyId()) && !TextUtils.isEmpty(credentials.getAWSSecretKey())) {
                AmazonS3Client s3Client = new AmazonS3Client(credentials);
                FileSystemSession sftpSession = createS3Session(s3Client, bucket);
                BaseSftpManager sftpManager = new S3SftpManager(sftpSession, bucket.getName());
                sftpConnectionListener.onConnected(sftpManager);
                onConnectionEstablished();
            } else {
                sftpConnectionListener.onConnectionFailed("Sorry, connection failed");
            }
    }

    /**
     * Null arguments fail fast. A connection type not listed in the switch produces no callback at
     * all.
     */
    public void connect(final Connection connection, final long connectionId, final SftpConnectionListener connectionListener) {
        if (connection == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }
        if (connectionListener == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        }
        switch (connection.getType()) {
            case ssh:
            case both_ssh_telnet:
            case telnet:
                connectRemote(connectionListener, connection, connectionId);
                break;
            case local:
                // Local connections are built and reported on the UI thread, so the listener runs
                // there whatever thread calls connect.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectLocal(connection, connectionListener);
                    }
                });
                break;
        }
    }

}
