/*
 * Rule bulk item that adds the server id, serialized as "id", to the fields RuleBulk holds: type,
 * bound address, ports, host, host id, update time and label. BULK_CREATOR converts a database row
 * into it, and parceling appends the id after the RuleBulk data so the Parcel constructor reads it
 * last.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkRemote extends RuleBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public RuleBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    /**
     * The id sits between hostId and updatedAt here but is not passed to the superclass, whose
     * argument list is otherwise the same; keep both orders in step when adding fields.
     */
    public RuleBulkRemote(String type, String boundAddress, Integer localPort,
                          Integer remotePort, String host, Long hostId, Long id, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host, hostId, updatedAt, label);
        // Boxed Long, so a null server id can be stored; writeLong in writeToParcel unboxes it.
        mId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the RuleBulk data, mirroring the readLong after super(in).
        dest.writeLong(mId);
    }

    public static final Creator<RuleBulkRemote> CREATOR = new Creator<RuleBulkRemote>() {
        @Override
        public RuleBulkRemote createFromParcel(Parcel in) {
            return new RuleBulkRemote(in);
        }

        @Override
        public RuleBulkRemote[] newArray(int size) {
            return new RuleBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>() {
                @Override
                public RuleBulk createItem(RuleDBModel from) {
                    Validate.notNull(from);

                    // Maps the row field by field; localPort and remotePort pass through as
                    // Integer, and the id is the row's server id.
                    return new RuleBulkRemote(from.getType(), from.getBoundAddress(), from.getLocalPort(),
                            from.getRemotePort(), from.getHost(), from.getHostId(), from.getIdOnServer(),
                            from.getUpdatedAtTime(), from.getLabel());
                }
            };
}
