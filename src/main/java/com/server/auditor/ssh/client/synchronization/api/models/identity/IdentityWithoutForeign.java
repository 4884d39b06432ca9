/*
 * Identity fields that travel both as JSON and through an Android Parcel; the Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An identity's own fields, without the key it points to.
 */
public class IdentityWithoutForeign {

    @Expose
    @SerializedName("username")
    public String mUsername;

    @Expose
    @SerializedName("label")
    public String mTitle;

    @Expose
    @SerializedName("password")
    public String mPassword;

    public IdentityWithoutForeign(String username, String title, String password) {
        mUsername = username;
        mTitle = title;
        mPassword = password;
    }

    protected IdentityWithoutForeign(Parcel in) {
        // Reads username, title and password in that order; Java evaluates the arguments left to
        // right, so this matches writeToParcel.
        this(in.readString(), in.readString(), in.readString());
    }

    /**
     * flags is ignored; any new field must be added at the same position here and in the Parcel
     * constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mTitle);
        dest.writeString(mPassword);
    }
}
