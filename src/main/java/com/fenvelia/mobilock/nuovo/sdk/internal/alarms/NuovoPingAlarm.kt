/*
 * Keeps a recurring device ping alive through AlarmManager. The companion schedules a single
 * broadcast on request code 1002, either about a second from now or five minutes after the last
 * run, and each delivery schedules the next one, so the chain continues only while PingManager
 * reports legacy alarm mode. On delivery, onRunAsync records the run time and sends a ping when
 * asked to, or when the last successful ping is old or the device state has drifted. It then
 * reschedules or stops, and keeps the location collection alarms in step with two preference
 * flags. The ping runs in an RxJava chain that retries retryable failures with growing delays up
 * to MAX_RETRIES.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.core.DefaultLauncher
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoPingRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.scottyab.rootbeer.RootBeer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit

class NuovoPingAlarm: AsyncAlarmReceiver() {
    companion object Scheduler {
        const val PING_ACTION = "com.nuovo.action.NuovoPingAlarm"

        /**
         * Every path builds the same component and action, and PendingIntent matching ignores
         * extras, so scheduling and cancelling all share one slot; the extras only change what the
         * next delivery reads.
         */
        private fun buildIntent(pingNow: Boolean, postBoot: Boolean): Intent =
            Intent(Nuovo.instance().context(), NuovoPingAlarm::class.java).apply {
                action = PING_ACTION
                putExtra("key_ping_now", pingNow)
                putExtra("key_post_boot", postBoot)
            }

        fun scheduleAlarm(pingNow: Boolean = true, postBoot: Boolean = false) {
            try {
                val am: AlarmManager =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Cancelling first and then creating with FLAG_UPDATE_CURRENT leaves a single ping
                // alarm that carries the current extras.
                cancelPing()
                var pi = PendingIntent.getBroadcast(
                    Nuovo.instance().context(),
                    1002,
                    buildIntent(pingNow, postBoot),
                    DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                )
                // Targets one second ahead in wall-clock time, because RTC_WAKEUP compares against
                // System.currentTimeMillis.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.SECOND, 1)

                // Exact delivery is used only when exact alarms are permitted; otherwise the
                // system may defer the alarm. The AllowWhileIdle variants on Marshmallow and later
                // let it fire during Doze.
                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pi
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pi
                        )
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi)
                    }
                }
                AppLogger.info("Scheduled PingAlarm for now")
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while schedule ping alarm ping now")
            }
        }

        fun schedulePingNow() {
            scheduleAlarm()
        }

        fun schedulePing(pingNow: Boolean) {
            scheduleAlarm(pingNow)
        }

        /**
         * Rebuilds the matching PendingIntent and cancels both the alarm and the PendingIntent
         * itself, so a later getBroadcast creates a fresh one.
         */
        fun cancelPing() {
            try {
                val pi = PendingIntent.getBroadcast(
                    Nuovo.instance().context(),
                    1002,
                    buildIntent(false, false),
                    DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                )
                val am: AlarmManager =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                if (pi != null) {
                    am.cancel(pi)
                    pi.cancel()
                }
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while cancel ping alarm")
            }
        }

        fun schedulePingNext() {
            try {
                val am: AlarmManager =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                cancelPing()
                // Both extras are false, so the next delivery pings only if sendPingIfDue finds it
                // due.
                var pi = PendingIntent.getBroadcast(
                    Nuovo.instance().context(),
                    1002,
                    buildIntent(false, false),
                    DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
                )

                // With nothing stored this defaults to now, giving a difference of 0.
                val lastExecuted = SecurePreferences.getLong("last_ping_alarm_ecevuted", System.currentTimeMillis())
                val calendar = Calendar.getInstance()
                val curTime = calendar.getTimeInMillis()
                val diffTime = TimeUnit.MILLISECONDS.toMinutes(curTime - lastExecuted)

                // The next alarm is anchored to the last run unless that run is more than 5 whole
                // minutes old. A run 2 minutes ago fires 3 minutes from now, and a run 12 minutes
                // ago fires 5 minutes from now. The minutes are truncated, so a run 5 min 40 s ago
                // still anchors to it and the target lies in the past, which AlarmManager fires
                // right away.
                calendar.setTimeInMillis(if(diffTime > 5) curTime else lastExecuted)
                calendar.add(Calendar.MINUTE, 5)

                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pi
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.getTimeInMillis(),
                            pi
                        )
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi)
                    }
                }
                AppLogger.info("Scheduled PingAlarm for next")
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while schedule ping alarm")
            }
        }
    }

    override fun onRunAsync(context: Context, intent: Intent) {
        AppLogger.info("NuovoPingAlarm : onRunAsync of NuovoPingAlarm executing")
        // Stored before rescheduling, so schedulePingNext sees a difference of 0 and the chain
        // runs every 5 minutes.
        SecurePreferences.putValue("last_ping_alarm_ecevuted", System.currentTimeMillis())
        // Alarms set by schedulePingNext carry false, so those pings depend only on staleness or
        // drift.
        val pingNow = intent?.getBooleanExtra("key_ping_now", false) ?: false
        sendPingIfDue(pingNow)

        // Outside legacy mode this alarm is cancelled and nothing here reschedules it, which ends
        // the alarm chain.
        if(PingManager.isLegacyAlarm()) {
            Scheduler.schedulePingNext()
        } else {
            AppLogger.info("Found that admin asked to use ping worker and we still using alarm, Switching to ping worker")
            Scheduler.cancelPing()
            PingManager.cancelPing()
        }

        // Both the sync flag and the consent flag must be true (each defaults to false); otherwise
        // the location alarm is cancelled.
        val isAllowedLocation = SecurePreferences.getBoolean(
            "should_sync_location",
            false
        ) && (
            SecurePreferences.getBoolean("tos_location_consent_accepted", false)
        )
        if(isAllowedLocation) {
            if(LocationCollectionAlarm.isScheduled()) {
                LocationCollectionAlarm.scheduleNext()
            } else {
                LocationCollectionAlarm.scheduleNow()
            }
        } else {
            LocationCollectionAlarm.cancelAlarm()
        }

        PingManager.triggerValtaLorIfDue()
    }

    /**
     * With no recorded success (-1) a ping is always sent. Otherwise one is sent when the last
     * success is over 55 whole minutes old (56 sends, 55 does not), or when basic settings load
     * and PingManager reports that they are not synced. A failure to load the settings counts as
     * no drift.
     */
    private fun sendPingIfDue(pingNow: Boolean) {
        val lastPingToServer = SecurePreferences.getLong("last_ping_to_server", -1)
        var sendPing = true
        if(lastPingToServer != -1L) {
            val calendar = Calendar.getInstance()
            val curTime = calendar.getTimeInMillis()
            val pingDiff = curTime - lastPingToServer
            val diffMins = TimeUnit.MILLISECONDS.toMinutes(pingDiff)
            AppLogger.info("NuovoPingAlarm : last ping before %s minutes", diffMins)
            val basicSettings = try {
                SyncSettings.getBasicSettingsOnCallingThread()
            } catch (e: Exception) {
                null
            }
            sendPing = if (diffMins > 55 || (basicSettings != null && !PingManager.isSyncedWith(basicSettings))) {
                true
            } else {
                false
            }
        }

        // The chain has its own io subscription, so onRunAsync returns without waiting for it.
        // retryWhen resubscribes after sendPing throws, and onErrorReturn absorbs the final error.
        if(pingNow || sendPing) {
            Observable
                .just(true)
                .map(::sendPing)
                .retryWhen(::retryOnError)
                .onErrorReturn((::handlePingError))
                .subscribeOn(Schedulers.io())
                .subscribe()
        }
    }

    /**
     * Builds the request from the launcher, root and device-state values, executes the call
     * synchronously and throws only for retryable failures, so that retryWhen can act. The root
     * and settings lookups are best effort, and a failure leaves that field unset.
     */
    private fun sendPing(ignored: Boolean): String {
        AppLogger.info("NuovoPingAlarm : Sending a Ping to Server")
        DevicePolicyController.enforceAlwaysOnVpn()
        val pingRequest = NuovoPingRequest(
            DefaultLauncher.isDefaultLauncher()
        )
        try {
            pingRequest.setRooted(RootBeer(Nuovo.instance().context()).isRooted)
        } catch (e: Throwable) {
            AppLogger.info("NuovoPingAlarm : Exception while getting rooted status - %s", e.localizedMessage)
        }
        try {
            SyncSettings.getBasicSettingsOnCallingThread()?.let {
                pingRequest.deviceState = it.currentDeviceState()
            }
        } catch (e: Exception) {
            //NoOp
        }

        val response = Nuovo.instance().api().nuovoPing(pingRequest)
        var retryableStatus = false
        try {
            val res = response!!.execute()
            // allowAllBackgroundData runs after the call on both the response path and the
            // exception path.
            DevicePolicyController.allowAllBackgroundData()
            if (res.isSuccessful) {
                // Only a success moves the timestamp that sendPingIfDue measures from, and stores
                // the state that was sent.
                SecurePreferences.putValue("last_ping_to_server", System.currentTimeMillis())
                SecurePreferences.putValue("last_ping_state_synced", pingRequest.deviceState)
            } else {
                // A 401 cancels the pending ping alarm and is not retried. Other 4xx codes are
                // dropped as well, while a code such as 500 increments retryCount and throws
                // below.
                if (res.code() == 401) {
                    Scheduler.cancelPing()
                } else {
                    if(shouldRetry(res.code(), null)) {
                        retryCount++
                        retryableStatus = true
                    }
                }
            }
        } catch (e: Exception) {
            DevicePolicyController.allowAllBackgroundData()
            // Only IOExceptions are retried; any other exception is absorbed and the method
            // returns normally.
            if(shouldRetry(-1, e)) {
                retryCount++
                throw RuntimeException("Exception : Ping api call failed")
            }
        }
        // Thrown outside the try, so the catch above cannot absorb it.
        if (retryableStatus) {
            throw RuntimeException("Exception : Ping api call failed")
        }
        return ""
    }

    /**
     * Turns each upstream error into a delayed signal: an emission resubscribes the ping, and an
     * error ends the chain.
     */
    private fun retryOnError(attempts: Observable<Throwable>): Observable<*> {
        return attempts
            .flatMap(::retryDelay)
    }

    private fun retryDelay(throwable: Throwable): Observable<*> {
        AppLogger.error(throwable, "Error ====")
        AppLogger.info("NuovoPingAlarm : retry when.. : $retryCount")
        // retryCount is raised before each throw. The first failure (count 1) waits 2 s and the
        // second (count 2) waits 4 s; the third makes the count 3 and the error passes on, so at
        // most three calls are made.
        return if(retryCount < MAX_RETRIES) {
            Observable.just(true).delay(retryCount * 2000L, TimeUnit.MILLISECONDS)
        } else {
            Observable.error<Boolean>(throwable)
        }
    }

    private fun handlePingError(ignored: Throwable): String {
        // Reset so that a later chain on this instance starts counting from zero.
        retryCount = 0
        AppLogger.info("Unable to ping to server even multiple tries")
        return ""
    }
}
