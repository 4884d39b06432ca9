package com.server.auditor.ssh.client.models.proxy;

import com.server.auditor.ssh.client.models.Identity;

/**
 * A proxy an ssh connection goes through, with the identity it signs in with, if any.
 */
public class Proxy {

    private final ProxyType type;
    private final String host;
    private final int port;
    private final Identity identity;

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.identity = identity;
    }

    public ProxyType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Identity getIdentity() {
        return identity;
    }
}
