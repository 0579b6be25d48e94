/*
 * Keeps a heartbeat of about 55 minutes going with one-shot alarms: scheduleNext arms an alarm
 * whose broadcast comes back to this receiver, and onRunAsync stores the run time under
 * "last_heart_beat_alarm_executed", re-arms, then pings, checks the lock schedule and updates
 * enrollment. scheduleNext reads that stored timestamp to place the next alarm 55 minutes after
 * the last run. isScheduled, scheduleNext and cancel all build the same intent with request code
 * 1011, so they address one shared PendingIntent.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.checkin.NuovoController
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import valtalor.ValtaLorManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

internal class NuovoHeartbeatAlarm : AsyncAlarmReceiver() {

    companion object {
        const val ACTION = "com.nuovo.action.NuovoHeartbeatAlarm"

        /**
         * Each call builds an equal intent (same component and action), so getBroadcast with the
         * same request code finds the PendingIntent that the other methods made.
         */
        private fun createIntent(): Intent {
            return Intent(Nuovo.instance().context(), NuovoHeartbeatAlarm::class.java).apply {
                action = ACTION
            }
        }

        /**
         * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so
         * this check never arms anything. After cancel() it reports false, because cancel also
         * cancels the PendingIntent. Any exception is logged and reported as false.
         */
        fun isScheduled():Boolean {
            try {
                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.INSTANCE.context(), 1011, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_NO_CREATE
                    )
                )

                if (pendingAlarmIntent != null) {
                    return true
                }
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while isScheduled NuovoHeartbeatAlarm")
            }
            return false
        }

        fun scheduleNext() {
            try {
                val am =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                //Cancel existing scheduled alarm
                cancel()

                // Request code 1011 keeps this alarm separate from ValtaLorAlarm's 1001.
                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1011, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                // Defaults to the current time when nothing is stored, so the first alarm lands
                // about 55 minutes from now.
                val lastExecutedAlarm = SecurePreferences.getLong("last_heart_beat_alarm_executed", System.currentTimeMillis())

                // Picks the base time: if more than 55 minutes passed since the last run, the base
                // is now; otherwise it is the last run. Example: last run at 10:00 and called at
                // 10:20 gives a difference of 20, so the alarm is at 10:55; called at 11:10 gives
                // 70, so the alarm is at 12:05.
                val cCurrent = Calendar.getInstance().apply {
                    var timeToAlarm = timeInMillis

                    //Check difference and if time passed is more than 55 minutes than set alarm at Current
                    if (TimeUnit.MILLISECONDS.toMinutes(timeToAlarm - lastExecutedAlarm) > 55) {
                        timeToAlarm = timeInMillis
                    }
                    else {
                        timeToAlarm = lastExecutedAlarm
                    }

                    timeInMillis = timeToAlarm
                    add(Calendar.MINUTE, 55)
                }

                // With exact-alarm permission the alarm fires at the set time, and on Marshmallow
                // and later even in Doze; without it the system may defer delivery. The indexed
                // assignment is Kotlin's operator form of AlarmManager.set(type, time, operation).
                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            cCurrent.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, cCurrent.timeInMillis, pendingAlarmIntent)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            cCurrent.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else {
                        am[AlarmManager.RTC_WAKEUP, cCurrent.timeInMillis] = pendingAlarmIntent
                    }
                }

                AppLogger.info("Scheduled NuovoHeartbeatAlarm for next")
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while schedule NuovoHeartbeatAlarm")
            }
        }

        /**
         * FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so the null check rarely
         * skips. Both the alarm and the PendingIntent are cancelled, so isScheduled reports false
         * afterwards.
         */
        fun cancel() {
            try {
                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1011, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                val am =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (pendingAlarmIntent != null) {
                    am.cancel(pendingAlarmIntent)
                    pendingAlarmIntent.cancel()
                }
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while cancel NuovoHeartbeatAlarm")
            }
        }
    }

    override fun onRunAsync(context: Context, intent: Intent) {
        AppLogger.info("NuovoHeartbeatAlarm : onRunAsync of NuovoHeartbeatAlarm executing")
        // Stored before scheduleNext so the next alarm is measured from this run, 55 minutes from
        // now. It is also re-armed before the ping and lock work start.
        SecurePreferences.putValue("last_heart_beat_alarm_executed", System.currentTimeMillis())
        scheduleNext()

        PingManager.ping(false, false)

        val valtaLor = ValtaLor.loadOnSameThread()
        // A missing ValtaLor skips the lock check; otherwise the check runs only when a scheduler
        // is active or lock dates exist.
        if (valtaLor != null &&
            (ValtaLorManager.isSchedulerActive(valtaLor) || ValtaLorManager.hasLockDates(valtaLor))
        ) {
            AppLogger.info("Triggering lock scheduler from HeartBeat alarm")
            // The lock schedule is checked on every heartbeat, whether or not ValtaLorAlarm is
            // armed.
            ValtaLorManager.checkAndApplyLock()
        }

        NuovoController.updateEnrollment(false)
    }
}
