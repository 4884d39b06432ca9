package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An echo request to the host; its number stands in the sequence where a port would.
 */
public class PingKnockPort extends KnockPort {

    public PingKnockPort(int port) {
        super(port);
    }

    @Override
    void knock(InetAddress address) throws IOException {
        address.isReachable(500);
    }
}
