/*
 * Registration payload for a new account: email and names, the analytics session it started from,
 * the device name, purchase details and a promo code, all stored exactly as passed.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A new account as a registration sends it.
 */
public class User {

    @Expose
    @SerializedName("email")
    private String mEmail;

    @Expose
    @SerializedName("first_name")
    private String mFirstName;

    @Expose
    @SerializedName("last_name")
    private String mLastName;

    /**
     * Serialised as a nested "amplitude" object that carries its own session, device and user id
     * fields.
     */
    @Expose
    @SerializedName("amplitude")
    private AmplitudeSession mAmplitudeSession;

    @Expose
    @SerializedName("device_name")
    private String mDeviceName;

    /**
     * Null purchase fields are dropped from the JSON under Gson's default settings, so a
     * registration without a purchase sends none of them.
     */
    @Expose
    @SerializedName("purchase_token")
    private String mPurchaseToken;

    @Expose
    @SerializedName("sku")
    private String mSku;

    @Expose
    @SerializedName("promo_code")
    private String mPromoCode;

    @Expose
    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Nine arguments, most of them Strings placed next to each other, so callers must keep this
     * exact order.
     */
    public User(String email, String firstName, String lastName, AmplitudeSession amplitudeSession, String deviceName,
                String purchaseToken, String sku, String promoCode, String packageName) {
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
        mAmplitudeSession = amplitudeSession;
        mDeviceName = deviceName;
        mPurchaseToken = purchaseToken;
        mSku = sku;
        mPromoCode = promoCode;
        mPackageName = packageName;
    }
}
