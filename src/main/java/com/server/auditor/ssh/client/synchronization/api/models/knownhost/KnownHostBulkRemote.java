/*
 * Known-host entry for bulk synchronization that adds the server id, serialized as "id", to the
 * fields KnownHostBulk holds. BULK_CREATOR converts a database row into it, and parceling writes
 * the id after the superclass data so the Parcel constructor reads it back last.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class KnownHostBulkRemote extends KnownHostBulk implements Parcelable {
    @Expose
    @SerializedName("id")
    private Long mId;

    public KnownHostBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    /**
     * Unlike IdentityBulkRemote, the id comes first and is a boxed Long, so a null id can be
     * stored here; writeToParcel unboxes it through writeLong.
     */
    public KnownHostBulkRemote(Long id, String hostname, String publicKey, String marker,
                         String comment, String updatedAt) {
        super(hostname, publicKey, marker, comment, updatedAt);
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay the last write so it lines up with the readLong after super(in).
        dest.writeLong(mId);
    }

    public static final Creator<KnownHostBulkRemote> CREATOR = new Creator<KnownHostBulkRemote>() {
        @Override
        public KnownHostBulkRemote createFromParcel(Parcel in) {
            return new KnownHostBulkRemote(in);
        }

        @Override
        public KnownHostBulkRemote[] newArray(int size) {
            return new KnownHostBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<KnownHostBulk, KnownHostsDBModel>() {
                @Override
                public KnownHostBulk createItem(KnownHostsDBModel from) {
                    // A null row throws NullPointerException here rather than failing inside a
                    // getter.
                    Validate.notNull(from);

                    // Each field is copied straight from the row; the id is the row's server id.
                    return new KnownHostBulkRemote(from.getIdOnServer(), from.getHostname(),
                            from.getPublicKey(), from.getMarker(), from.getComment(), from.getUpdatedAtTime());
                }
            };
}
