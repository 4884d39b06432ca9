package com.server.auditor.ssh.client.ssh.sessions;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * How a terminal session to a connection looks: its size in cells, the cell size in pixels from
 * the font size setting, its scrollback and title. The cells are those of the system's monospace
 * font, so the terminal font in the assets is not read.
 */
public class SshTerminalSession {

    private final int cellHeight;
    private final int historySize;
    private final String title;

    public SshTerminalSession(SharedPreferences preferences, AssetManager assets, Connection connection,
                              float scaledDensity) {
        cellHeight = Math.round(Integer.parseInt(preferences.getString("fontSize", "14")) * scaledDensity);
        historySize = Integer.parseInt(preferences.getString("scrollback", "1000"));
        title = connection.getTitle() != null ? connection.getTitle() : connection.getHost();
    }

    public int getColumns() {
        return 80;
    }

    public int getRows() {
        return 24;
    }

    public int getCellWidth() {
        return Math.round(cellHeight * 0.6f);
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getHistorySize() {
        return historySize;
    }

    public String getTitle() {
        return title;
    }
}
