/*
 * Holds a session target: its address, title, kind and up to one settings object per kind, plus
 * the SFTP edit flags. The constructor picks the kind from the class of the settings passed in and
 * stores them through setConfig; subclasses supply the stored host id and a cloning method, and
 * the copy constructor duplicates every settings object so a clone can be edited alone. getUri
 * builds the address for the kind, reading the ssh user and port through getSafeSshProperties so a
 * missing ssh settings object is read as an empty one.
 */
package com.server.auditor.ssh.client.models.connections;

import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.ConnectionUris;
import com.server.auditor.ssh.client.utils.UriUtils;

import java.net.URI;

/**
 * Where a session goes: an address with the settings of each kind of connection it has, and the
 * SFTP edit command a terminal opened from the file browser runs.
 */
public abstract class Connection {

    protected long id;
    private String title;
    private String host;
    private ConnectionType type;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    private LocalProperties localProperties;
    private String sftpCommand;
    private boolean sftpEdit;
    private boolean quickSftpEdit;

    protected Connection(String host, String title, ConnectionProperties properties) {
        this.host = host;
        this.title = title;
        // Anything that is neither ssh nor telnet settings, null included, yields local, and
        // setConfig then stores that same object as the local settings.
        if (properties instanceof SshProperties) {
            type = ConnectionType.ssh;
        } else if (properties instanceof TelnetProperties) {
            type = ConnectionType.telnet;
        } else {
            type = ConnectionType.local;
        }
        setConfig(type, properties);
    }

    /**
     * A copy whose settings can change without touching the original's.
     */
    protected Connection(Connection other) {
        id = other.id;
        title = other.title;
        host = other.host;
        type = other.type;
        // Each settings object is duplicated through copy(), so changing a clone's port or
        // identity leaves the original alone; the SFTP command string is shared.
        sshProperties = other.sshProperties == null ? null : other.sshProperties.copy();
        telnetProperties = other.telnetProperties == null ? null : other.telnetProperties.copy();
        localProperties = other.localProperties == null ? null : other.localProperties.copy();
        sftpCommand = other.sftpCommand;
        sftpEdit = other.sftpEdit;
        quickSftpEdit = other.quickSftpEdit;
    }

    public long getId() {
        return id;
    }

    /**
     * The stored host this connection goes to, or null for one that is not stored.
     */
    public abstract Long getHostId();

    public abstract Connection cloneConnection();

    public String getTitle() {
        return title;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    /**
     * Null when the address makes no valid URI.
     */
    public URI getUri() {
        // Both ssh and both_ssh_telnet fall to the default branch and get an ssh URI from the ssh
        // user and port; telnet reads only its own port.
        switch (type) {
            case local:
                return UriUtils.getLocalUri();
            case telnet:
                return ConnectionUris.createTelnetUri(host, null, telnetProperties.getPort());
            default:
                return ConnectionUris.createSshUri(getSafeSshProperties().getUser(), host,
                        getSafeSshProperties().getPort());
        }
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    /**
     * Never null: without ssh settings an empty, unattached set is returned.
     */
    public SshProperties getSafeSshProperties() {
        // The fresh set is not stored, so edits made to it are lost;
        // getOrCreateSshPropertiesIfNotExist keeps the set it creates.
        return sshProperties != null ? sshProperties : new SshProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        // Creates and keeps an empty set on the first call, so later calls and getSshProperties
        // return that same object.
        if (sshProperties == null) {
            sshProperties = new SshProperties();
        }
        return sshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return localProperties;
    }

    /**
     * Sets, or with null removes, the settings of one kind of connection.
     */
    public void setConfig(ConnectionType type, ConnectionProperties properties) {
        switch (type) {
            case ssh:
                sshProperties = (SshProperties) properties;
                break;
            case telnet:
                telnetProperties = (TelnetProperties) properties;
                break;
            case local:
                localProperties = (LocalProperties) properties;
                break;
            default:
                // both_ssh_telnet spans two settings objects, so each must be set under its own
                // kind; a settings object of the wrong class fails the cast with
                // ClassCastException.
                throw new IllegalArgumentException("One kind of settings at a time: " + type);
        }
    }

    public String getSftpCommand() {
        return sftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        this.sftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return sftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        this.sftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return quickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        this.quickSftpEdit = quickSftpEdit;
    }
}
