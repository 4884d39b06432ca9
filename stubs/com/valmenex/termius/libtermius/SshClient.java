package com.valmenex.termius.libtermius;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the app maker's SSH core, which is not served here: a small SSH client that
 * hands on to JSch. It signs in with a password or a key, opens a pty shell, runs commands, opens
 * an SFTP channel, and forwards local, remote and dynamic (SOCKS5) ports, optionally through a
 * proxy. Host keys are accepted as the server offers them.
 */
public class SshClient {

    /**
     * Whether the shell's channel forwards the SSH agent.
     */
    public interface IAgentOptions {
        boolean isAgentForwardingEnabled();
    }

    private final JSch jsch = new JSch();
    private final String host;
    private final int port;
    private final String user;
    private final List<ServerSocket> socksServers = new ArrayList<>();
    private String password;
    private ProxyOptions proxy;
    private int keepAliveSeconds;
    private Session session;

    public SshClient(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKey(String privateKey, String passphrase) throws JSchException {
        jsch.addIdentity("key", privateKey.getBytes(StandardCharsets.UTF_8), null,
                passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
    }

    public void setProxy(ProxyOptions proxy) {
        this.proxy = proxy;
    }

    /**
     * JSch's keep-alive messages always ask for a reply.
     */
    public void setKeepAlive(int seconds) {
        keepAliveSeconds = seconds;
    }

    public void connect() throws JSchException {
        session = jsch.getSession(user, host, port);
        session.setConfig("StrictHostKeyChecking", "no");
        if (password != null) {
            session.setPassword(password);
        }
        if (proxy != null) {
            session.setProxy(proxy());
        }
        if (keepAliveSeconds > 0) {
            session.setServerAliveInterval(keepAliveSeconds * 1000);
        }
        session.connect(15000);
    }

    private com.jcraft.jsch.Proxy proxy() {
        if (proxy.type == 2) {
            ProxySOCKS4 socks4 = new ProxySOCKS4(proxy.host, proxy.port);
            socks4.setUserPasswd(proxy.username, proxy.password);
            return socks4;
        } else if (proxy.type == 3) {
            ProxySOCKS5 socks5 = new ProxySOCKS5(proxy.host, proxy.port);
            socks5.setUserPasswd(proxy.username, proxy.password);
            return socks5;
        }
        ProxyHTTP http = new ProxyHTTP(proxy.host, proxy.port);
        http.setUserPasswd(proxy.username, proxy.password);
        return http;
    }

    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    public ChannelShell openShell(PtyOptions pty, Map<String, String> environment, IAgentOptions agent)
            throws JSchException {
        ChannelShell shell = (ChannelShell) session.openChannel("shell");
        if (pty != null) {
            shell.setPtyType(pty.terminalType, pty.columns, pty.rows, 0, 0);
        }
        if (environment != null) {
            for (Map.Entry<String, String> variable : environment.entrySet()) {
                shell.setEnv(variable.getKey(), variable.getValue());
            }
        }
        shell.setAgentForwarding(agent != null && agent.isAgentForwardingEnabled());
        return shell;
    }

    public ChannelExec exec(String command) throws JSchException {
        ChannelExec exec = (ChannelExec) session.openChannel("exec");
        exec.setCommand(command);
        return exec;
    }

    public ChannelSftp openSftp() throws JSchException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(15000);
        return sftp;
    }

    /**
     * Port 0 takes any free port; the port bound is returned.
     */
    public int forwardLocal(String bindAddress, int bindPort, String targetHost, int targetPort)
            throws JSchException {
        return session.setPortForwardingL(bindAddress, bindPort, targetHost, targetPort);
    }

    public void forwardRemote(String bindAddress, int bindPort, String targetHost, int targetPort)
            throws JSchException {
        session.setPortForwardingR(bindAddress, bindPort, targetHost, targetPort);
    }

    /**
     * A SOCKS5 proxy (no authentication, CONNECT only) whose connections leave from the server.
     */
    public int forwardDynamic(String bindAddress, int bindPort) throws IOException {
        ServerSocket server = new ServerSocket(bindPort, 50, InetAddress.getByName(bindAddress));
        socksServers.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> socks(client), "socks").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "socks-accept").start();
        return server.getLocalPort();
    }

    private void socks(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            in.readByte();
            in.skipBytes(in.readUnsignedByte());
            // Method 0 (no authentication) is chosen whatever methods the client offered, whereas
            // a SOCKS5 server answers 0xFF when none it accepts is on offer.
            out.write(new byte[]{5, 0});
            in.readByte();
            // The command byte is read and dropped, so BIND and UDP ASSOCIATE requests are handled
            // as CONNECT, unlike a SOCKS5 server, which refuses commands it does not support.
            in.readByte();
            in.readByte();
            int type = in.readUnsignedByte();
            String target;
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                target = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[type == 4 ? 16 : 4];
                in.readFully(address);
                target = InetAddress.getByAddress(address).getHostAddress();
            }
            int targetPort = in.readUnsignedShort();
            ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(target);
            channel.setPort(targetPort);
            channel.setInputStream(in);
            channel.setOutputStream(out);
            // Success is answered before the channel connects, with an all-zero bound address. A
            // target the server can't reach therefore ends as a closed socket rather than the
            // SOCKS5 failure reply a full server sends.
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            channel.connect(15000);
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void disconnect() {
        for (ServerSocket server : socksServers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        if (session != null) {
            session.disconnect();
        }
    }

}
