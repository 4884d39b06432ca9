/*
 * A screen whose whole view is a single text view, built in code rather than from a layout,
 * showing the invite-sent message.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Says that the team creation instructions are on their way.
 */
public class InviteSentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getContext());
        text.setText(R.string.invite_sent);
        // Centers the message both horizontally and vertically within the text view's bounds.
        text.setGravity(Gravity.CENTER);
        return text;
    }
}
