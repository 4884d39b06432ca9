package com.server.auditor.ssh.client.sessions.storage.notification;

/**
 * Why the sessions' notification is brought up to date.
 */
public final class NotificationType {

    public static final int NOTIFICATION_UPDATE = -1;
    public static final int NOTIFICATION_STOP_SFTP_SESSION = -2;
    public static final int NOTIFICATION_STOP_PORT_FORWARDING = -3;

    private NotificationType() {
    }
}
