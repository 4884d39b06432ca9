/*
 * Public-field record of a known host for bulk sync JSON, also flattened to and from an Android
 * Parcel as five strings in a fixed order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A known host as a bulk sync request carries it.
 */
public class KnownHostBulk {

    @Expose
    @SerializedName("hostname")
    public String mHostname;

    @Expose
    @SerializedName("public_key")
    public String mPublicKey;

    @Expose
    @SerializedName("marker")
    public String mMarker;

    @Expose
    @SerializedName("comment")
    public String mComment;

    /**
     * The update time is kept as text and passed through as given.
     */
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public KnownHostBulk(String hostname, String publicKey, String marker, String comment, String updatedAt) {
        mHostname = hostname;
        mPublicKey = publicKey;
        mMarker = marker;
        mComment = comment;
        mUpdatedAt = updatedAt;
    }

    protected KnownHostBulk(Parcel in) {
        // Reads five strings left to right into hostname, public key, marker, comment and update
        // time, the order writeToParcel writes them; a null written comes back as null.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Reordering these writes without changing the reads would shift every field into its
        // neighbour's place.
        dest.writeString(mHostname);
        dest.writeString(mPublicKey);
        dest.writeString(mMarker);
        dest.writeString(mComment);
        dest.writeString(mUpdatedAt);
    }
}
