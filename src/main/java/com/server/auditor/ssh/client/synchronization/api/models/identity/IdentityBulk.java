/*
 * Carries one identity for bulk synchronization, adding visibility, update time and an SSH key
 * reference to the inherited username, title and password. The key reference is resolved at
 * construction: a remote key id with a matching local key row stays a Long, otherwise it becomes a
 * String path, and a transient flag remembers which.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class IdentityBulk extends IdentityWithoutForeign implements Parcelable {

    public static final Creator<IdentityBulk> CREATOR = new Creator<IdentityBulk>() {
        @Override
        public IdentityBulk createFromParcel(Parcel in) {
            return new IdentityBulk(in);
        }

        @Override
        public IdentityBulk[] newArray(int size) {
            return new IdentityBulk[size];
        }
    };

    @Expose
    @SerializedName("is_visible")
    public boolean mIsVisible;

    /**
     * Serialized under "ssh_key" as either a Long id or a String path, depending on the lookup in
     * the field-based constructor; null when no key id was given.
     */
    @Expose
    @SerializedName("ssh_key")
    private Object mSshKeyId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    /**
     * Transient, so Gson leaves it out; it only tells the Parcel constructor whether the key value
     * is a String path or a Long.
     */
    private transient boolean mLocalSshKey;

    /**
     * Reads in the order writeToParcel writes: superclass fields, then the flag array, then the
     * key value, then the update time.
     */
    public IdentityBulk(Parcel in) {
        super(in);
        boolean[] booleanData = new boolean[2];
        in.readBooleanArray(booleanData);
        mLocalSshKey = booleanData[0];
        mIsVisible = booleanData[1];
        if (mLocalSshKey) {
            mSshKeyId = in.readValue(String.class.getClassLoader());
        } else {
            mSshKeyId = in.readValue(Long.class.getClassLoader());
        }
        mUpdatedAt = in.readString();
    }

    public IdentityBulk(String username, String title, String password,
                        Long sshKeyId, String updatedAt, boolean isVisible) {
        super(username, title, password);
        mSshKeyId = sshKeyId;
        mLocalSshKey = false;
        mIsVisible = isVisible;
        mUpdatedAt = updatedAt;
        if (sshKeyId != null) {
            // Example: for id 42 with no local row found by that remote id, the value becomes
            // "sshkeycrypt_set/42" and the flag is set; a found row leaves 42 as a Long.
            SshKeyDBModel sshKey = AppFactory.getInstance().getSshKeyDBAdapter().getItemByRemoteId(sshKeyId);
            if (sshKey == null) {
                //create local path
                mSshKeyId = String.format("%s/%s", "sshkeycrypt_set", mSshKeyId);
                mLocalSshKey = true;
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
        // Flag order here must match the indexes the Parcel constructor reads: 0 for the local-key
        // flag, 1 for visibility.
        boolean[] booleanData = new boolean[]{mLocalSshKey, mIsVisible};
        dest.writeBooleanArray(booleanData);
        dest.writeValue(mSshKeyId);
        dest.writeString(mUpdatedAt);
    }
}
