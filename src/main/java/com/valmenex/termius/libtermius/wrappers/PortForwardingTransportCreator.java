/*
 * Builds the transport for a port-forwarding session. The base factory keeps the URI,
 * authentication and SSH options, and create() makes a transport from those options and hands it
 * the forwarding rule given at construction.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.sessions.transports.remote.base.BaseTerminalConnectionFactory;

import java.net.URI;

public final class PortForwardingTransportCreator extends BaseTerminalConnectionFactory<PortForwardingSessionTransport> {

    private IPFRule portForwardingRule;

    public PortForwardingTransportCreator(final URI uri,
                                          final Authentication auth,
                                          final SshOptions sshOptions,
                                          IPFRule portForwardingRule) {
        super(uri, auth, sshOptions);
        this.portForwardingRule = portForwardingRule;
    }

    @Override
    public PortForwardingSessionTransport create() {
        // Each call returns a new transport, but all of them are given the same SshOptions and
        // rule objects.
        PortForwardingSessionTransport sessionTransport = new PortForwardingSessionTransport(mSshOptions);
        sessionTransport.setPortForwardingRule(portForwardingRule);
        return sessionTransport;
    }
}
