/*
 * Port-knocking entry for bulk synchronization that adds a host reference and update time to the
 * sequence and name held by PortKnocking. The host is resolved at construction: a remote host id
 * with a matching local host stays a Long, otherwise it becomes a String path. Because that field
 * can be null, a Long or a String, the parcel encoding writes an integer tag before it so the
 * reader knows what follows. getHost exposes the raw value, so callers must check its type.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class PortKnockingBulk extends PortKnocking implements Parcelable {

    @Expose
    @SerializedName("host")
    private Object mHost;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;


    /**
     * Leaves every field at its default; only the field-based constructor resolves the host.
     */
    public PortKnockingBulk() {
    }

    protected PortKnockingBulk(Parcel in) {
        super(in);

        // 0: no host, 1: remote host id (Long), 2: local host path (String)
        int hostType = in.readInt();
        if (hostType == 0) {
            mHost = null;
        } else if (hostType == 1) {
            mHost = in.readLong();
        } else {
            mHost = in.readString();
        }

        mUpdatedAt = in.readString();
    }

    public PortKnockingBulk(String sequence, String name, Long hostId, String updatedAt) {
        super(sequence, name);
        mHost = hostId;
        mUpdatedAt = updatedAt;
        if (hostId != null) {
            // Example: host id 7 with no local row by that remote id gives "host_set/7"; a found
            // row keeps 7 as a Long.
            HostDBModel host = AppFactory.getInstance().getHostDBAdapter().getItemByRemoteId(hostId);
            if (host == null) {
                //create local path
                mHost = String.format("%s/%s", "host_set", hostId);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        int hostType = 0;

        if (mHost != null) {
            // Tag 1 for a Long, 2 for anything else non-null; the cast below treats anything else
            // as a String.
            hostType = mHost instanceof Long ? 1 : 2;
        }

        dest.writeInt(hostType);

        if (mHost instanceof Long) {
            dest.writeLong((Long) mHost);
        } else if (mHost != null) {
            dest.writeString((String) mHost);
        }

        dest.writeString(mUpdatedAt);
    }

    public static final Creator<PortKnockingBulk> CREATOR = new Creator<PortKnockingBulk>() {
        @Override
        public PortKnockingBulk createFromParcel(Parcel in) {
            return new PortKnockingBulk(in);
        }

        @Override
        public PortKnockingBulk[] newArray(int size) {
            return new PortKnockingBulk[size];
        }
    };

    public Object getHost() {
        return mHost;
    }
}
