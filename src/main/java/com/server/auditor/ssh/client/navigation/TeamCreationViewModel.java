package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;

/**
 * The manager's email as typed, kept while the screen lives.
 */
public class TeamCreationViewModel extends ViewModel {

    private String email = "";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
