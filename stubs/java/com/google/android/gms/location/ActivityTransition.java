/*
 * Stand-in for Google Play services' com.google.android.gms.location.ActivityTransition: one activity
 * type with the transition (enter or exit) to be told about.
 */
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int mActivityType;
    private final int mTransitionType;

    private ActivityTransition(int activityType, int transitionType) {
        mActivityType = activityType;
        mTransitionType = transitionType;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getTransitionType() {
        return mTransitionType;
    }

    public static class Builder {
        /**
         * In this stub unset fields fall back to STILL and ENTER, where the library's build()
         * fails.
         */
        private int mActivityType = DetectedActivity.STILL;
        private int mTransitionType = ACTIVITY_TRANSITION_ENTER;

        public Builder setActivityType(int activityType) {
            mActivityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            mTransitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            return new ActivityTransition(mActivityType, mTransitionType);
        }
    }
}
