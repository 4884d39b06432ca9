package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The analytics session a registration came from, so the account joins its events.
 */
public class AmplitudeSession {

    @Expose
    @SerializedName("session_id")
    private Long mSessionId;

    @Expose
    @SerializedName("device_id")
    private String mDeviceId;

    @Expose
    @SerializedName("user_id")
    private String mUserId;

    public AmplitudeSession(Long sessionId, String deviceId, String userId) {
        mSessionId = sessionId;
        mDeviceId = deviceId;
        mUserId = userId;
    }
}
