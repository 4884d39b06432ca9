/*
 * Plain public-field record of a history entry that Gson writes with the local row id as
 * "local_id", its creation time as text under "created_at", and the command run at start-up.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A connection in the history as the sync request carries it.
 */
public class HistoryBaseModel {

    @Expose
    @SerializedName("local_id")
    public int mId;

    @Expose
    @SerializedName("created_at")
    public String mCreatedAt;

    @Expose
    @SerializedName("startup_command")
    public String mStartupCommand;

    public HistoryBaseModel(int id, String createdAt, String startupCommand) {
        mId = id;
        mCreatedAt = createdAt;
        mStartupCommand = startupCommand;
    }
}
