package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * An ssh config: the identity signed in with, an optional proxy, and the id of the host chain
 * session that carries the connection while one is open.
 */
public class SshProperties extends ConnectionProperties {

    private long dbId;
    private Identity identity;
    private Proxy proxy;
    private boolean useMosh;
    private Integer hostChainSessionId;

    public SshProperties() {
    }

    /**
     * A deep copy: the identity, its key and the proxy are copied too.
     */
    private SshProperties(SshProperties other) {
        super(other);
        dbId = other.dbId;
        identity = other.identity == null ? null : new Identity(other.identity);
        proxy = other.proxy;
        useMosh = other.useMosh;
        hostChainSessionId = other.hostChainSessionId;
    }

    /**
     * The id of this config's row, which host chains are stored under; 0 for one not stored.
     */
    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getUser() {
        return identity == null ? null : identity.getUsername();
    }

    public SshKeyDBModel getSshKey() {
        return identity == null ? null : identity.getSshKey();
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public boolean isUseMosh() {
        return useMosh;
    }

    public void setUseMosh(boolean useMosh) {
        this.useMosh = useMosh;
    }

    /**
     * Forwarding runs in sessions of its own, so a terminal's config never forwards.
     */
    public Boolean isIsPortForwarding() {
        return false;
    }

    public Integer getHostChainSessionId() {
        return hostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        this.hostChainSessionId = hostChainSessionId;
    }

    @Override
    public SshProperties copy() {
        return new SshProperties(this);
    }
}
