/*
 * Public-field record of a proxy for bulk sync JSON; unlike KnownHostBulk and RuleBulk, it has no
 * Parcel constructor or writeToParcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A proxy as a bulk sync request carries it.
 */
public class ProxyBulk {

    @Expose
    @SerializedName("type")
    public String mType;

    @Expose
    @SerializedName("hostname")
    public String mHost;

    @Expose
    @SerializedName("port")
    public Integer mPort;

    /**
     * Links the proxy to an identity by id under "identity"; a null id is left out of the JSON
     * under Gson's defaults.
     */
    @Expose
    @SerializedName("identity")
    public Long mIdentityId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public ProxyBulk(String type, String host, Integer port, Long identityId, String updatedAt) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentityId = identityId;
        mUpdatedAt = updatedAt;
    }
}
