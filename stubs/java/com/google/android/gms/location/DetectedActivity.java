/*
 * Stand-in for Google Play services' com.google.android.gms.location.DetectedActivity (activity
 * recognition talks to the Google Play services app, which these machines lack): the activity types
 * the app names.
 */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
}
