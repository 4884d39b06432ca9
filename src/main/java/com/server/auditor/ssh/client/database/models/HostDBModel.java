/*
 * Wraps one hosts row's values and reads or writes single columns in them; the setters change only
 * these in-memory ContentValues. Getters return null for a column stored as NULL, except os_name
 * and use_counter, which fall back to an empty string and 0.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of the hosts table. A host with neither an ssh nor a telnet config is a local one.
 */
public class HostDBModel extends SyncableDBModel {

    public HostDBModel(ContentValues values) {
        super(values);
    }

    public String getAddress() {
        return values.getAsString("address");
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getOsModelType() {
        String osName = values.getAsString("os_name");
        return osName == null ? "" : osName;
    }

    public String getIcon() {
        return values.getAsString("icon");
    }

    public String getInteractionDate() {
        return values.getAsString("interaction_date");
    }

    public void setInteractionDate(String value) {
        values.put("interaction_date", value);
    }

    public void setRecentConnectionDate(String value) {
        values.put("recent_connection_date", value);
    }

    public Integer getBackspaceType() {
        return values.getAsInteger("backspace_type");
    }

    public Long getSshConfigId() {
        return values.getAsLong("ssh_config_id");
    }

    public Long getTelnetConfigId() {
        return values.getAsLong("telnet_config_id");
    }

    public Long getGroupId() {
        return values.getAsLong("group_id");
    }

    public int getUseCounter() {
        // getAsInteger also converts the Long that DbAdapterAbstract reads from integer columns,
        // so a stored 3 comes back as 3; a NULL column, such as a row written with use_counter
        // explicitly null, gives 0 below.
        Integer counter = values.getAsInteger("use_counter");
        return counter == null ? 0 : counter;
    }

    public void setUseCounter(int value) {
        values.put("use_counter", value);
    }
}
