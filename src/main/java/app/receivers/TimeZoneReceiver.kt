/*
 * Forwards system time zone changes to ValtaLorManager once the device holds an auth token;
 * createFilter supplies the single ACTION_TIMEZONE_CHANGED action this receiver is registered for.
 */
package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import app.policy.DeviceAuthToken
import valtalor.ValtaLorManager

class TimeZoneReceiver : BroadcastReceiver() {
    companion object TimeZoneFilters {
        fun createFilter(): IntentFilter {
            val timeZoneFilter = IntentFilter()
            timeZoneFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            return timeZoneFilter
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // If we are not yet registered then don't do
        // anything here.
        if(TextUtils.isEmpty(DeviceAuthToken.getToken())) {
            return
        }

        try {
            // The zone id comes from the broadcast's time-zone extra and can be null; any
            // exception from the update is discarded.
            val timeZone = intent.getStringExtra("time-zone")
            ValtaLorManager.updateTimeZone(timeZone)
        } catch (e: Exception) {
        }

    }
}
