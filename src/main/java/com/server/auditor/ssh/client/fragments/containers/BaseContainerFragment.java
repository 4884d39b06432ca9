package com.server.auditor.ssh.client.fragments.containers;

import android.support.v4.app.Fragment;

/**
 * A fragment shown in a container of another screen's layout.
 */
public abstract class BaseContainerFragment extends Fragment {
}
