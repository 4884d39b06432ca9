package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.transport.common.sessions.Transport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * An ssh connection that forwards one rule's port: "L" a local port to an address the server
 * reaches, "R" a server port to an address this device reaches, "D" a local SOCKS proxy.
 */
public class PortForwardingSessionTransport implements Transport {

    private final SshOptions sshOptions;
    private IPFRule rule;
    private SshClient client;

    public PortForwardingSessionTransport(SshOptions sshOptions) {
        this.sshOptions = sshOptions;
    }

    public void setPortForwardingRule(IPFRule rule) {
        this.rule = rule;
    }

    @Override
    public void connect() throws Exception {
        client = sshOptions.createClient();
        client.connect();
        String bound = rule.getBoundAddress() == null || rule.getBoundAddress().isEmpty()
                ? "127.0.0.1" : rule.getBoundAddress();
        switch (rule.getType()) {
            case "R":
                client.forwardRemote(bound, rule.getRemotePort(), rule.getHost(), rule.getLocalPort());
                break;
            case "D":
                client.forwardDynamic(bound, rule.getLocalPort());
                break;
            default:
                client.forwardLocal(bound, rule.getLocalPort(), rule.getHost(), rule.getRemotePort());
                break;
        }
    }

    @Override
    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }
}
