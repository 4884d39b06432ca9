package com.valmenex.terminal.transport.telnet;

import com.valmenex.terminal.transport.common.sessions.ShellSession;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the terminal library (see SessionHandle): a shell over telnet, through
 * commons-net's client.
 */
public class TelnetTransport implements ShellSession {

    private final TelnetClient client = new TelnetClient("xterm");
    private final String host;
    private final int port;

    public TelnetTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void connect() throws IOException {
        client.setConnectTimeout(15000);
        client.connect(host, port);
    }

    @Override
    public InputStream getInputStream() {
        return client.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return client.getOutputStream();
    }

    @Override
    public void disconnect() {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (IOException ignored) {
        }
    }
}
