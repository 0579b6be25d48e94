package com.fenvelia.mobilock.nuovo.sdk.internal.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.LocationManager2
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.models.LocationRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

/**
 * Alarm-driven location collection. Each run sends the stored, unsent locations to the server,
 * starts a new location fix and re-arms itself one sampling interval later.
 */
class LocationCollectionAlarm : AsyncAlarmReceiver() {
    companion object Scheduler {
        const val LOCATION_ACTION = "com.nuovo.action.LocationCollectionAlarm"

        private fun buildIntent(): Intent =
            Intent(Nuovo.instance().context(), LocationCollectionAlarm::class.java).apply {
                action = LOCATION_ACTION
            }

        fun isScheduled(): Boolean = PendingIntent.getBroadcast(
            Nuovo.instance().context(),
            1004,
            buildIntent(),
            DeviceUtils.applyIntentFlags(PendingIntent.FLAG_NO_CREATE)
        ) != null

        fun schedule() {
            scheduleNow()
        }

        fun scheduleNow() {
            scheduleAt(System.currentTimeMillis() + 1000)
        }

        fun scheduleNext() {
            scheduleAt(System.currentTimeMillis() + SecurePreferences.getLocationSamplingInterval())
        }

        private fun scheduleAt(triggerAt: Long) {
            try {
                val am = Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pi = PendingIntent.getBroadcast(
                    Nuovo.instance().context(),
                    1004,
                    buildIntent(),
                    DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                )
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                AppLogger.info("Scheduled LocationCollectionAlarm at %s", triggerAt)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while scheduling location alarm")
            }
        }

        fun cancelAlarm() {
            try {
                val pi = PendingIntent.getBroadcast(
                    Nuovo.instance().context(),
                    1004,
                    buildIntent(),
                    DeviceUtils.applyIntentFlags(PendingIntent.FLAG_NO_CREATE)
                )
                if (pi != null) {
                    val am = Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    am.cancel(pi)
                    pi.cancel()
                }
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while cancel location alarm")
            }
        }

        /**
         * Posts up to fifty unsent locations; the sent ones are marked and then deleted.
         * Returns false when nothing could be sent.
         */
        fun syncLocations(): Boolean {
            val locations = DeviceLocation.getLatestFiftyLocations()
            if (locations.isEmpty()) {
                return false
            }
            return try {
                val response = Nuovo.instance().api().updateLocation(LocationRequest(locations)).execute()
                if (response.isSuccessful) {
                    DeviceLocation.updateStatus(locations, true)
                    DeviceLocation.deleteSyncedLocations()
                }
                AppLogger.info("Location sync of %s locations, status %s", locations.size, response.code())
                response.isSuccessful
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while syncing locations")
                false
            }
        }
    }

    override fun onRunAsync(context: Context, intent: Intent) {
        AppLogger.info("LocationCollectionAlarm : onRunAsync executing")
        syncLocations()
        // The location clients need the main thread.
        Completable.fromAction { LocationManager2.startFallbackTimer() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { AppLogger.error(it, "Exception while starting location collection") })
        Scheduler.scheduleNext()
    }
}
