/*
 * Shared helpers for session helpers such as the port-forwarding one: preparing connections before
 * a session is built, and telling the UI when the set of connections changes. Connection edits go
 * either to a clone (identity) or to the passed object in place (connection type). Validation
 * reports its outcome through SshOptions callbacks and a boolean rather than by throwing.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.sessions.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.utils.EventBusHelper;

public abstract class SessionHelper<T> {

    /**
     * Clone passed Connection and store given Identity in the clone
     *
     * @param identity   - new Identity
     * @param connection - current connection to real host
     * @return cloned connection with the identity
     */
    protected final Connection getClonedConnection(final Identity identity,
                                                   final Connection connection) {
        // The caller's connection is not modified, and the clone gets SSH properties created if it
        // had none. A visible identity is stored whole. For any other identity only the username
        // is copied. For example, a hidden identity with user root keeps the clone's existing
        // identity fields and only sets the username to root.
        Connection clonedConnection = connection.cloneConnection();

        SshProperties clonedSshProperties = clonedConnection.getOrCreateSshPropertiesIfNotExist();
        if (identity.isVisible()) {
            clonedSshProperties.setIdentity(identity);
        } else {
            if (clonedSshProperties.getIdentity() == null) {
                clonedSshProperties.setIdentity(new Identity());
            }
            clonedSshProperties.getIdentity().setUsername(identity.getUsername());
        }
        return clonedConnection;
    }

    /**
     * Notify UI that connections have changed
     */
    public final synchronized void notifyConnectionsChanged() {
        // The event bus post runs later on the main thread, while the broadcast below is sent at
        // once from the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                EventBusHelper.getInstance().post(new ConnectionsChangedEvent());
            }
        });

        Intent intent = new Intent("action_send_connections");
        TermiusApplication.getTermiusAppContext().sendBroadcast(intent);
    }

    /*  Updating connection object for the given
     *  connection type
     */
    protected final void updateConnectionByType(final Connection connection,
                                                final ConnectionType type,
                                                boolean isShouldUseMosh) {
        System.out.println("--- update connection by type: " + connection + " type: " + type);

        // Works on the passed connection in place. The config of the other type is cleared. If the
        // chosen type has no config, a default one is made with the default port, and for SSH the
        // mosh flag. Existing properties keep their port and mosh setting.
        connection.setType(type);
        switch (type) {
            case ssh: {
                connection.setConfig(ConnectionType.telnet, null);
                if (connection.getSshProperties() == null) {
                    SshProperties prop = new SshProperties();
                    prop.setPort(TerminalConnectionManager.DEFAULT_SSH_PORT);
                    prop.setUseMosh(isShouldUseMosh);
                    connection.setConfig(ConnectionType.ssh, prop);
                }
                break;
            }
            case telnet: {
                connection.setConfig(ConnectionType.ssh, null);
                if (connection.getTelnetProperties() == null) {
                    TelnetProperties prop = new TelnetProperties();
                    prop.setPort(TerminalConnectionManager.DEFAULT_TELNET_PORT);
                    connection.setConfig(ConnectionType.telnet, prop);
                }
                break;
            }
            // Any type other than ssh or telnet throws, after setType has already been applied to
            // the connection.
            default:
                throw new IllegalArgumentException(
                        "Unexpected connection type: It must be ssh or telnet only, but it is: " +
                                type.name());
        }
    }

    /**
     * Check connection for correct credentials
     *
     * @return true if connection details is right, otherwise return false
     */
    protected final boolean validateLibTermiusConnection(final Connection connection,
                                                         final SshOptions sshOptions) {
        // Checks run in order and stop at the first failure. A missing URI reports an error, an
        // empty user asks for a username, and a private key that fails the passphrase check asks
        // for a passphrase.
        if (connection.getUri() == null) {
            System.out.println("--- Connection's uri is null");
            sshOptions.onFailed(TermiusApplication.getTermiusAppContext().getString(R.string.invalid_uri_format));
            return false;
        }

        if (TextUtils.isEmpty(connection.getSafeSshProperties().getUser())) {
            System.out.println("--- Connection's user is empty");
            sshOptions.onPromptUsername();
            return false;
        }

        SshKeyDBModel sshKey = connection.getSafeSshProperties().getSshKey();
        // A key with no private key text skips the passphrase check, so a connection without a key
        // passes this step.
        if (sshKey != null && !TextUtils.isEmpty(sshKey.getPrivateKey())) {
            boolean isKeyEncryptedCorrect = Keygen.checkPrivateKeyEncryptedWithPassword(
                    sshKey.getPrivateKey(),
                    sshKey.getPassphrase()
            );

            if (!isKeyEncryptedCorrect) {
                System.out.println("--- Connection's ssh key passphrase is incorrect");
                sshOptions.onPromptPassphrase("Passphrase:");
                return false;
            }
        }
        return true;
    }
}
