package com.valmenex.termius.libtermius.wrappers.options;

import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;

/**
 * One ssh connect attempt: the connection, the keep-alive and proxy settings, and the way its
 * failures and questions reach the user, whose answers go to the result listener.
 */
public class SshOptions {

    /**
     * What the user answered, or what came of a host chain.
     */
    public interface LibTermiusResultListener {
        void onChainConnected(Integer hostChainSessionId, int port);

        void onCancel();

        void onConnectionTypeSelected(ConnectionType connectionType, boolean shouldReconnect);

        void onRetry(Integer hostChainSessionId);

        void onSetIdentity(Identity identity);

        void onSetPassphrase(String passphrase);
    }

    private final Connection connection;
    private final LibTermiusResultListener listener;
    private final LibTermiusInfoActivityController controller;
    private int keepAliveInterval;
    private ProxyOptions proxyOptions;

    /**
     * The session id and the two flags (whether the connection is a jump host, whether its output
     * is logged) name the attempt; the connect is the same whatever they are.
     */
    public SshOptions(Connection connection, LibTermiusResultListener listener,
                      LibTermiusInfoActivityController controller, int sessionId, boolean jumpHost,
                      boolean logging) {
        this.connection = connection;
        this.listener = listener;
        this.controller = controller;
    }

    public Connection getConnection() {
        return connection;
    }

    public LibTermiusResultListener getListener() {
        return listener;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    /**
     * The client's keep-alive messages always ask for a reply.
     */
    public void setKeepAliveWantReply(boolean keepAliveWantReply) {
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        this.proxyOptions = proxyOptions;
    }

    public SshClient createClient() throws JSchException {
        return createClient(connection, connection.getHost(), connection.getSafeSshProperties().getPort());
    }

    /**
     * A client signing in as the connection's identity, to the given address. Only a connection
     * reached at its own address, not through a host chain, goes through a proxy: the options'
     * if set, else its own.
     */
    public SshClient createClient(Connection connection, String host, Integer port) throws JSchException {
        Identity identity = connection.getSafeSshProperties().getIdentity();
        SshClient client = new SshClient(host, port == null || port == 0 ? 22 : port,
                identity == null ? null : identity.getUsername());
        if (identity != null && identity.getPassword() != null) {
            client.setPassword(identity.getPassword());
        }
        SshKeyDBModel key = connection.getSafeSshProperties().getSshKey();
        if (key != null && key.getPrivateKey() != null) {
            client.setKey(key.getPrivateKey(), key.getPassphrase());
        }
        boolean direct = host.equals(connection.getHost())
                && connection.getSafeSshProperties().getHostChainSessionId() == null;
        Proxy proxy = direct ? connection.getSafeSshProperties().getProxy() : null;
        if (direct && proxyOptions != null) {
            client.setProxy(proxyOptions);
        } else if (proxy != null) {
            ProxyOptions options = new ProxyOptions();
            options.setHost(proxy.getHost());
            options.setPort(proxy.getPort());
            options.setType(proxy.getType() == null ? 1 : proxy.getType().ordinal() + 1);
            if (proxy.getIdentity() != null) {
                options.setUsername(proxy.getIdentity().getUsername());
                options.setPassword(proxy.getIdentity().getPassword());
            }
            client.setProxy(options);
        }
        client.setKeepAlive(keepAliveInterval);
        return client;
    }

    public void onFailed(String message) {
        controller.request(new InfoActivityRequest(InfoActivityRequest.FAILED, message, this, null));
    }

    public void onPromptUsername() {
        controller.request(new InfoActivityRequest(InfoActivityRequest.USERNAME, null, this, null));
    }

    public void onPromptPassphrase(String prompt) {
        controller.request(new InfoActivityRequest(InfoActivityRequest.PASSPHRASE, prompt, this, null));
    }

    public void onPromptHostChain(ChainingHost chainingHost) {
        controller.request(new InfoActivityRequest(InfoActivityRequest.HOST_CHAIN, null, this, chainingHost));
    }

    /**
     * The connect went through: questions still open for it are dropped.
     */
    public void onSuccess() {
        controller.drop(this);
    }

    /**
     * The session ended: questions still open for it are dropped.
     */
    public void unlock() {
        controller.drop(this);
    }
}
