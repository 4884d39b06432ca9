/*
 * Identity bulk item carrying the server id, serialized as "id", on top of IdentityBulk.
 * BULK_CREATOR maps a database row to it using the row's server id, and parceling appends that id
 * after every IdentityBulk field, matching the read order of the Parcel constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkRemote extends IdentityBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public IdentityBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    /**
     * Same parameter order as IdentityBulkLocal, with the server id in place of the local id; the
     * SSH key lookup in IdentityBulk still runs here.
     */
    public IdentityBulkRemote(String username, String title, String password,
                        Long sshKeyId, long id, String updatedAt, boolean isVisible) {
        super(username, title, password, sshKeyId, updatedAt, isVisible);
        mId = id;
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

    public static final Creator<IdentityBulkRemote> CREATOR = new Creator<IdentityBulkRemote>() {
        @Override
        public IdentityBulkRemote createFromParcel(Parcel in) {
            return new IdentityBulkRemote(in);
        }

        @Override
        public IdentityBulkRemote[] newArray(int size) {
            return new IdentityBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
                @Override
                public IdentityBulk createItem(IdentityDBModel from) {
                    Validate.notNull(from);

                    // Uses getIdOnServer where the local creator uses getIdInDatabase; all other
                    // fields map the same way.
                    return new IdentityBulkRemote(from.getUsername(), from.getTitle(),
                            from.getPassword(), from.getSshKeyId(), from.getIdOnServer(),
                            from.getUpdatedAtTime(), from.isVisible());
                }
            };
}
