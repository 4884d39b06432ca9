/*
 * Carries an identity's username, label and password together with its server id as one
 * change-password item; the constructor copies its arguments unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An identity's name and password, encrypted anew after a password change.
 */
public class IdentityChangePasswordModel {

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("label")
    private String mTitle;

    @Expose
    @SerializedName("password")
    private String mPassword;

    /**
     * Boxed, so an id can be null, and Gson's default settings then drop it from the JSON.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public IdentityChangePasswordModel(String username, String title, String password, Long id) {
        mUsername = username;
        mTitle = title;
        mPassword = password;
        mId = id;
    }
}
