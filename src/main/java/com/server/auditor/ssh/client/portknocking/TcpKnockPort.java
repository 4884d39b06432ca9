package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connect attempt on the port; whether it is answered does not matter.
 */
public class TcpKnockPort extends KnockPort {

    public TcpKnockPort(int port) {
        super(port);
    }

    @Override
    void knock(InetAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 500);
        } catch (IOException ignored) {
        }
    }
}
