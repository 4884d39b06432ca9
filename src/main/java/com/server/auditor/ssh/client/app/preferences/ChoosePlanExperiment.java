/*
 * Assigns the user once to one of two choose-plan experiment groups and reports that group to
 * analytics. The shared helper reads the preferences from AppFactory. assignGroup sets the init
 * flag to false and stores GroupA or GroupB in a single edit, so later calls do nothing.
 * trackAssignedGroup sends the stored group as a string property and can also be called on its
 * own. trackScreenOpened only logs an event.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;
import com.server.auditor.ssh.client.app.AppFactory;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

public final class ChoosePlanExperiment {

    public static final ChoosePlanTracker helper = new ChoosePlanTracker();

    public static final class ChoosePlanTracker {
        private ChoosePlanTracker() {
        }

        public final void assignGroup() {
            SharedPreferences sharedPreferences = AppFactory.getInstance().getPreferences();
            // The flag defaults to true, so the first call on a fresh install enters this branch
            // and every later call skips it.
            if (sharedPreferences.getBoolean("should_init_choose_plan_experiment", true)) {
                switch (new RandomBucketGenerator().nextBucket()) {
                    case 0:
                        sharedPreferences.edit().putBoolean("should_init_choose_plan_experiment", false)
                                .putString("choose_plan_experiment_group", "GroupA").apply();
                        break;
                    default:
                        sharedPreferences.edit().putBoolean("should_init_choose_plan_experiment", false)
                                .putString("choose_plan_experiment_group", "GroupB").apply();
                        break;
                }
                trackAssignedGroup(Analytics.getInstance());
            }
        }

        public final void trackScreenOpened() {
            Analytics.getInstance().logEvent("Choose Plan Screen Opened");
        }

        public final void trackAssignedGroup(Analytics amplitudeTracker) {
            SharedPreferences sharedPreferences = AppFactory.getInstance().getPreferences();
            if (sharedPreferences.contains("choose_plan_experiment_group")) {
                String group = sharedPreferences.getString("choose_plan_experiment_group", "");
                // An empty stored group is skipped, so no blank property is sent.
                if (group != null && group.length() > 0) {
                    amplitudeTracker.setStringProperty("ChoosePlanExperiment", group);
                }
            }
        }
    }
}
