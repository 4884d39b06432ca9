/*
 * Copies a stored known host's hostname and public key into a change-password item, alongside a
 * server id that the caller supplies.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

/**
 * A known host's name and key, encrypted anew after a password change.
 */
public class KnownHostChangePasswordModel {

    @Expose
    @SerializedName("hostname")
    private String mHostname;

    @Expose
    @SerializedName("public_key")
    private String mPublicKey;

    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * The id comes from the caller, not from knownHost, and a null knownHost throws
     * NullPointerException on the first getter.
     */
    public KnownHostChangePasswordModel(KnownHostsDBModel knownHost, int id) {
        mHostname = knownHost.getHostname();
        mPublicKey = knownHost.getPublicKey();
        mId = id;
    }
}
