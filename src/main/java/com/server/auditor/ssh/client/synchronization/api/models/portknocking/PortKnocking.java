/*
 * Holds a port-knocking entry's sequence text and label, sent as "expression" and "label" in JSON
 * and packed into a Parcel as two strings.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A port knocking sequence, such as "7000:TCP, 8000:udp", under its name.
 */
public class PortKnocking {

    @Expose
    @SerializedName("expression")
    public String mSequence;

    @Expose
    @SerializedName("label")
    public String mName;

    /**
     * Leaves both fields null, for callers that fill them in later.
     */
    public PortKnocking() {
    }

    public PortKnocking(String sequence, String name) {
        mSequence = sequence;
        mName = name;
    }

    protected PortKnocking(Parcel in) {
        // Reads the sequence before the name, matching the order writeToParcel uses.
        this(in.readString(), in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSequence);
        dest.writeString(mName);
    }
}
