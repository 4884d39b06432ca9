/*
 * Public-field record of a port-forwarding rule for bulk sync JSON and an Android Parcel. Strings
 * go through writeString and readString, while the boxed port and host-id fields go through
 * writeValue and readValue, which keeps null distinct from zero.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A port-forwarding rule as a bulk sync request carries it.
 */
public class RuleBulk {

    @Expose
    @SerializedName("pf_type")
    public String mType;

    @Expose
    @SerializedName("bound_address")
    public String mBoundAddress;

    @Expose
    @SerializedName("local_port")
    public Integer mLocalPort;

    @Expose
    @SerializedName("remote_port")
    public Integer mRemotePort;

    @Expose
    @SerializedName("hostname")
    public String mHost;

    /**
     * Serialized as "host" even though it holds an id; the host name as text goes under "hostname"
     * above.
     */
    @Expose
    @SerializedName("host")
    public Long mHostId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    @Expose
    @SerializedName("label")
    public String mLabel;

    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                    Long hostId, String updatedAt, String label) {
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mRemotePort = remotePort;
        mHost = host;
        mHostId = hostId;
        mUpdatedAt = updatedAt;
        mLabel = label;
    }

    protected RuleBulk(Parcel in) {
        // Reads in writeToParcel's order: two strings, two Integers, a string, a Long, then two
        // strings. readValue returns Object, so each boxed value is cast, and a null written with
        // writeValue comes back as null.
        this(in.readString(), in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()),
                (Integer) in.readValue(Integer.class.getClassLoader()), in.readString(),
                (Long) in.readValue(Long.class.getClassLoader()), in.readString(), in.readString());
    }

    /**
     * writeValue tags each value with its type, so a local port of 22 reads back as Integer 22 and
     * a null port reads back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mBoundAddress);
        dest.writeValue(mLocalPort);
        dest.writeValue(mRemotePort);
        dest.writeString(mHost);
        dest.writeValue(mHostId);
        dest.writeString(mUpdatedAt);
        dest.writeString(mLabel);
    }
}
