/*
 * Receives activity-transition broadcasts from Google Play services and reacts only to in-vehicle
 * transitions that are at most 30 seconds old. For each such event it calls the optional listener
 * set through setListener and sends a local in-process broadcast saying whether the vehicle
 * activity was entered or exited. Other activity types are ignored.
 */
package com.caltatix.android.textassured.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager

import com.caltatix.android.textassured.settings.LogUtils
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

class DetectedActivitiesReceiver : BroadcastReceiver() {
    private val TAG = "DetectedActivitiesIS"
    lateinit var mContext: Context
    var mListener: OnActivityTransitionListener? = null

    interface OnActivityTransitionListener {
        fun onActivityTransition(intent: Intent)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Throws if the system delivers a null context.
        mContext = context!!
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)!!
            result.transitionEvents.forEach { event ->
                var elapsedRealtimeSec: Long = SystemClock.elapsedRealtime() - event.elapsedRealTimeNanos / 1000000
                // Integer division truncates, so an age of up to 30.999 s still passes the check.
                elapsedRealtimeSec /= 1000

                // Only react to transitions that happened within the last 30 seconds
                val isCorrectForwardTransition = elapsedRealtimeSec <= 30

                LogUtils.log(TAG, "DetectedActivity onHandleIntent: $isCorrectForwardTransition")


                if (isCorrectForwardTransition)
                {
                    val isEnter = event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
                    val activityType = event.activityType
                    LogUtils.log(TAG, "DetectedActivity: $isEnter : $activityType")

                    when (activityType) {
                        DetectedActivity.IN_VEHICLE -> {
                            // Gets the whole original intent, so a batch with several vehicle
                            // events triggers it once per event.
                            mListener?.onActivityTransition(intent!!)

                            // Local receivers must register for this action; the extra is true for
                            // enter and false for exit.
                            val intentMsg = Intent("ACTIVITY_TRANSITION_ACTION")
                            intentMsg.putExtra("ACTIVITY_TRANSITION_EXTRA", isEnter)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentMsg)
                        }
                    }
                }
            }
        }
    }

    fun setListener(listener: OnActivityTransitionListener?) {
        mListener = listener
    }
}
