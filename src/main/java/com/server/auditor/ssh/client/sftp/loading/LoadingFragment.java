/*
 * Shows a full-screen loading overlay inside the SFTP file-system frame while a connection is
 * made, and removes it on request or when a session event arrives. show and dismiss add and remove
 * the fragment with commits that tolerate state loss. The isShown flag lets onStart remove an
 * overlay that was dismissed before it finished attaching. While its view exists the fragment
 * listens on the event bus: a connected terminal session dismisses it, and a disconnected
 * file-system session with the same connection id calls the cancel listener. Tapping the overlay
 * also cancels when the arguments marked it cancelable.
 */
package com.server.auditor.ssh.client.sftp.loading;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmenex.terminal.sessions.common.types.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.sessions.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.utils.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class LoadingFragment extends BaseContainerFragment {

    /**
     * Set when show begins and cleared at the start of dismiss, even if the fragment is not yet
     * added.
     */
    private boolean isShown;
    private Animation loadingAnimation;
    private CancelListener cancelListener;
    private long connectionId;
    private boolean cancelable;

    /**
     * A tap does nothing unless the Cancelable argument was true and a listener is set.
     */
    private void onCancelClicked(View view) {
        if (cancelable && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public interface CancelListener {
        void onCancel();
    }

    public void show(FragmentManager fragmentManager) {
        // A second show while already shown or added is ignored, so the overlay is never added
        // twice.
        if (isShown || isAdded()) {
            return;
        }
        try {
            Timber.d("------    show blocked fragment fm: %s", fragmentManager.toString());
            // Set before the transaction so a later dismiss or onStart sees the intended state. If
            // the add throws, the exception is only printed and the flag stays true.
            isShown = true;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.sftp_file_system_frame_layout, this);
            fragmentTransaction.commitAllowingStateLoss();
            // Runs the add immediately, so isAdded is already true when show returns.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCancelListener(LoadingFragment.CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void dismiss(FragmentManager fragmentManager) {
        isShown = false;
        if (isAdded()) {
            Timber.d("------ Dismiss blocked fragment fm: %s", fragmentManager.toString());
            loadingAnimation.cancel();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commitAllowingStateLoss();
            // From onStart the manager is already running a transaction; the removal then runs
            // right after it.
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                Timber.d(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.sftp_loading_layout, null);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);

        String uri = null;
        final TextView textView = view.findViewById(R.id.textViewCancel);
        if (getArguments() != null) {
            // The connection id read here is what onSessionDisconnected matches against.
            cancelable = getArguments().getBoolean("Cancelable");
            uri = getArguments().getString("Uri");
            connectionId = getArguments().getLong("ConnectionId");
            if (cancelable) {
                textView.setText(getString(R.string.sftp_connect_to_cancelable, uri));
            } else {
                textView.setText(getString(R.string.sftp_connect_to, uri));
            }
        }

        // Without a Uri, the cancel text keeps its layout visibility and the fade-in waits 500 ms
        // before starting.
        if (uri != null) {
            textView.setVisibility(View.VISIBLE);
        } else {
            loadingAnimation.setStartOffset(500);
        }

        view.setAnimation(loadingAnimation);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        });

        // Registered here and unregistered in onDestroyView, so events reach the fragment only
        // while its view exists.
        EventBusHelper.getInstance().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBusHelper.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionConnected(SessionConnectedEvent event) {
        // Any terminal session connecting dismisses the overlay; the connection id is not compared
        // here.
        if (event.sessionType == SessionType.Terminal) {
            dismiss(getFragmentManager());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionDisconnected(SessionDisconnectedEvent event) {
        // The cancel listener is called here whether or not the overlay is cancelable.
        if (event.sessionType == SessionType.FileSystem && Long.valueOf(event.connectionId).equals(connectionId)) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
    }

    @Override
    public void onStart() {
        // Covers a dismiss that ran before the fragment was added: isShown is already false, so
        // the fragment removes itself as soon as it starts.
        if (!isShown) {
            dismiss(getFragmentManager());
        }
        super.onStart();
    }
}
