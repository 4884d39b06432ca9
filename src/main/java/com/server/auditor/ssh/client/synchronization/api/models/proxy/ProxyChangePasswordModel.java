/*
 * Copies a stored proxy's type, host and port into a change-password item with a server id from
 * the caller; the identity link and update time are not carried.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

/**
 * A proxy's address, encrypted anew after a password change.
 */
public class ProxyChangePasswordModel {

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("hostname")
    private String mHost;

    @Expose
    @SerializedName("port")
    private Integer mPort;

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * A null proxy throws NullPointerException on the first getter.
     */
    public ProxyChangePasswordModel(ProxyDBModel proxy, Long id) {
        mType = proxy.getType();
        mHost = proxy.getHost();
        mPort = proxy.getPort();
        mId = id;
    }
}
