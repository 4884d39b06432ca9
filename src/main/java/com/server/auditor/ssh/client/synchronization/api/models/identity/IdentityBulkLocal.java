/*
 * Identity bulk item that adds the local database id, serialized as "local_id", on top of
 * IdentityBulk. BULK_CREATOR builds it from a database row, and parceling appends the id after
 * every field IdentityBulk writes, so the Parcel constructor reads it last.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkLocal extends IdentityBulk implements Parcelable {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public IdentityBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public IdentityBulkLocal(String username, String title, String password,
                        Long sshKeyId, long localId, String updatedAt, boolean isVisible) {
        // The superclass constructor looks up the SSH key by remote id, so building one queries
        // the key adapter whenever sshKeyId is non-null.
        super(username, title, password, sshKeyId, updatedAt, isVisible);
        mId = localId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Creator<IdentityBulkLocal> CREATOR = new Creator<IdentityBulkLocal>() {
        @Override
        public IdentityBulkLocal createFromParcel(Parcel in) {
            return new IdentityBulkLocal(in);
        }

        @Override
        public IdentityBulkLocal[] newArray(int size) {
            return new IdentityBulkLocal[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
                @Override
                public IdentityBulk createItem(IdentityDBModel from) {
                    // Validate.notNull throws NullPointerException for a null row before any
                    // getter is called.
                    Validate.notNull(from);

                    // Passes the row's database id, not its server id; that is the only mapping
                    // difference from IdentityBulkRemote's creator.
                    return new IdentityBulkLocal(from.getUsername(), from.getTitle(),
                            from.getPassword(), from.getSshKeyId(), from.getIdInDatabase(),
                            from.getUpdatedAtTime(), from.isVisible());
                }
            };
}
