/*
 * Knocks by sending one zero-length UDP datagram to the port, from a new socket on any free local
 * port.
 */
package com.server.auditor.ssh.client.portknocking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * An empty UDP datagram to the port.
 */
public class UdpKnockPort extends KnockPort {

    public UdpKnockPort(int port) {
        super(port);
    }

    @Override
    void knock(InetAddress address) throws IOException {
        // The socket is closed after the send, and a send failure propagates, so the knocker
        // reports the sequence as not sent.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(new byte[0], 0, address, port));
        }
    }
}
