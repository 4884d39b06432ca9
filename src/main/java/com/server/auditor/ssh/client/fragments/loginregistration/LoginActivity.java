/*
 * Hosts either the login screen or the registration screen, chosen by the launching intent's
 * action, and lets a failed registration swap in the login screen. onCreate reads the action and
 * an optional future_type extra, loads a stored purchase token and subscription SKU from
 * preferences, then sets the toolbar title and places the first fragment. Both of those steps
 * apply the same test, so the title matches the screen shown. When a pro user has both stored
 * values and the action is not login, the activity asks the user API to update the subscription
 * and finishes without showing a fragment. It stays registered on the event bus from onCreate to
 * onDestroy to receive RegistrationFailedEvent.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.app.AppInstance;
import com.server.auditor.ssh.client.utils.EventBusHelper;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends SshBaseFragmentActivity {

    /**
     * Fragment placed in the container by showInitialFragment; onActivityResult forwards results
     * to it.
     */
    private BaseLoginFragment fragment;
    private String action;
    /**
     * Stays null unless the launching intent carries future_type, and is passed on only for trial
     * registration.
     */
    private Integer futureType;
    private ActionBar actionBar;

    /**
     * These two are read from preferences in onCreate with an empty-string default. Both must be
     * non-empty for the subscription-update path.
     */
    private String purchaseToken;
    private String subscriptionSku;

    private void applyTheme() {
        ThemeUtils.setTheme(this, ThemeUtils.Theme.DefaultDark);
    }

    private void setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();

        if (actionBar == null) return;

        // The title choice mirrors the branches in showInitialFragment: login action, then a pro
        // user with a stored purchase, then registration.
        if ("sa_action_login".equals(action)) {
            actionBar.setTitle(R.string.login_screen);
        } else {
            if (AppInstance.getInstance().isProUser()
                    && !TextUtils.isEmpty(purchaseToken)
                    && !TextUtils.isEmpty(subscriptionSku)) {
                actionBar.setTitle(R.string.update_subscription_screen);
            } else {
                actionBar.setTitle(R.string.registration_screen);
            }
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showInitialFragment() {
        if (action.equals("sa_action_login")) {
            fragment = LoginFragment.newInstance();
        } else {
            if (AppInstance.getInstance().isProUser()
                    && !TextUtils.isEmpty(purchaseToken)
                    && !TextUtils.isEmpty(subscriptionSku)) {
                // A pro user with a stored purchase gets the subscription update handed to the
                // user API, and the activity closes without creating any fragment.
                AppFactory.getInstance().getUserApi().updateSubscription(this,
                        purchaseToken, subscriptionSku);
                finish();
                return;
            }

            // Only the trial action passes the trial flag and futureType. Any other non-login
            // action gets a plain registration with no feature type.
            if (action.equals("sa_action_registration_for_trial")) {
                fragment = RegistrationFragment.newInstance(true, futureType);
            } else {
                fragment = RegistrationFragment.newInstance(false, null);
            }
        }

        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void setContentLayout(int layoutId) {
        // Wraps the requested layout in the toolbar container: it is inflated into content_frame,
        // then rootContentView and that parent go to setupRootView.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup parent = findViewById(R.id.content_frame);
        View.inflate(this, layoutId, parent);
        View blurContainer = findViewById(R.id.rootContentView);
        setupRootView(blurContainer, parent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_container);
        EventBusHelper.getInstance().register(this);

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            if (intent.hasExtra("future_type")) {
                // hasExtra is checked first so futureType stays null when the extra is absent,
                // instead of taking the 109 default.
                futureType = intent.getIntExtra("future_type", 109);
            }
        }

        // Must run before setupActionBar and showInitialFragment, because both test these values.
        purchaseToken = AppFactory.getInstance().getPreferences().getString("sa_pro_purchase_tooken", "");
        subscriptionSku = AppFactory.getInstance().getPreferences().getString("sa_pro_subscription_sku", "");

        setupActionBar();
        applyTheme();
        showInitialFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Switches the theme to SemiTransparent, replacing the DefaultDark theme that applyTheme
        // set.
        ThemeUtils.setTheme(this, ThemeUtils.Theme.SemiTransparent);
        EventBusHelper.getInstance().unregister(this);
    }

    /**
     * Receives the event that RegistrationFragment posts when the user confirms the
     * existing-account dialog; the event's message is the email typed there. The login screen is
     * pushed onto the back stack, so Back returns to registration, and the bar is retitled to
     * match.
     */
    @Subscribe
    public void onRegistrationFailed(RegistrationFailedEvent event){
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LoginFragment.newInstanceWithError(event.getMessage()))
                .addToBackStack(null)
                .commit();

        actionBar.setTitle(R.string.login_screen);
    }
}
