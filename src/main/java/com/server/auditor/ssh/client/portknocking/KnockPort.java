package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One knock of a port knocking sequence.
 */
public abstract class KnockPort {

    protected final int port;

    protected KnockPort(int port) {
        this.port = port;
    }

    abstract void knock(InetAddress address) throws IOException;
}
