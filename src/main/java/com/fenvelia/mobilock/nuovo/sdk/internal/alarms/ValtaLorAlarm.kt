/*
 * Drives the lock-schedule check through a single one-shot alarm whose broadcast returns to this
 * receiver; onRunAsync runs ValtaLorManager.checkAndApplyLock and then arms the next daily run.
 * scheduleAfter, schedule and scheduleNext differ only in when the alarm fires: a given number of
 * seconds ahead, 2 seconds ahead, or the next 00:15. Each first calls cancel, then registers the
 * same intent under request code 1001, so the latest call replaces any earlier one. The chain
 * continues only while a ValtaLor exists with an active scheduler or lock dates.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import valtalor.ValtaLorManager
import java.util.Calendar
import kotlin.jvm.JvmStatic

class ValtaLorAlarm : AsyncAlarmReceiver() {
    companion object {
        const val ACTION = "com.nuovo.action.ValtaLorAlarm"

        private fun createIntent(): Intent {
            return Intent(Nuovo.instance().context(), ValtaLorAlarm::class.java).apply {
                action = ACTION
            }
        }

        /**
         * Fires timeInSecond seconds from now. A value of zero gives the current time and a
         * negative value gives a past time, which AlarmManager delivers right away.
         */
        fun scheduleAfter(timeInSecond: Int) {
            try {
                val am =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                //Cancel existing scheduled alarm
                cancel()

                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1001, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                val scheduledTime = Calendar.getInstance()
                scheduledTime.add(Calendar.SECOND, timeInSecond)

                // Exact scheduling, when permitted, fires at scheduledTime, and on Marshmallow and
                // later even in Doze. Otherwise setAndAllowWhileIdle or plain set lets the system
                // deliver the alarm later. The indexed assignment stands for AlarmManager.set.
                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis, pendingAlarmIntent)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else {
                        am[AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis] = pendingAlarmIntent
                    }
                }

                AppLogger.info("FNL: ValtaLorAlarm : schedule ValtaLorAlarm for 2 seconds")
            } catch (e: Exception) {
                AppLogger.error(e, "FNL: Exception while schedule lock alarm")
            }
        }

        @JvmStatic
        fun schedule() {
            try {
                val am =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                //Cancel existing scheduled alarm
                cancel()

                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1001, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                //Calendar object with 2 seconds ahead
                val scheduledTime = Calendar.getInstance()
                scheduledTime.add(Calendar.SECOND, 2)

                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis, pendingAlarmIntent)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else {
                        am[AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis] = pendingAlarmIntent
                    }
                }

                AppLogger.info("FNL: ValtaLorAlarm : schedule ValtaLorAlarm for 2 seconds")
            } catch (e: Exception) {
                AppLogger.error(e, "FNL: Exception while schedule lock alarm")
            }
        }

        /**
         * Fires at the next 00:15 local time; the receiver calls this to re-arm after each
         * successful check.
         */
        fun scheduleNext() {
            try {
                val am =
                    Nuovo.instance().context().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                //Cancel existing scheduled alarm
                cancel()

                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1001, createIntent(), DeviceUtils.applyIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                val cCurrent = Calendar.getInstance()

                // Next run at 00:15, moved to the following day if that time has already passed
                val scheduledTime = Calendar.getInstance()
                // Only hour, minute and second are set, so the date and millisecond come from now.
                // Example: at 09:00, today's 00:15 is already past, so 24 hours are added and the
                // alarm fires tomorrow at 00:15. At 00:10 it stays at today's 00:15.
                scheduledTime.set(Calendar.HOUR_OF_DAY, 0)
                scheduledTime.set(Calendar.MINUTE, 15)
                scheduledTime.set(Calendar.SECOND, 0)

                if (scheduledTime.before(cCurrent)) {
                    scheduledTime.add(Calendar.HOUR_OF_DAY, 24)
                }

                if (PermissionUtils.canScheduleExactAlarms()) {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else if (DeviceUtils.isAtLeastKitKat()) {
                        am.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis, pendingAlarmIntent)
                    }
                } else {
                    if (DeviceUtils.isAtLeastMarshmallow()) {
                        am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            scheduledTime.timeInMillis,
                            pendingAlarmIntent
                        )
                    } else {
                        am[AlarmManager.RTC_WAKEUP, scheduledTime.timeInMillis] = pendingAlarmIntent
                    }
                }

                AppLogger.info("FNL: ValtaLorAlarm : schedule ValtaLorAlarm for next")
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while schedule lock alarm for next")
            }
        }

        /**
         * FLAG_UPDATE_CURRENT creates a PendingIntent for request code 1001 if none exists.
         * Calling this with nothing scheduled just creates one and cancels it. Failures are
         * logged, not thrown, so the schedule methods continue after calling it.
         */
        fun cancel() {
            try {
                val pendingAlarmIntent = PendingIntent.getBroadcast(
                    Nuovo.instance().context(), 1001, createIntent(), DeviceUtils.applyIntentFlags(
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
                AppLogger.error(e, "Exception while cancel lock alarm")
            }
        }
    }

    /**
     * The alarm is one-shot, so when the condition fails, scheduleNext is not called and this
     * receiver sets no further ValtaLorAlarm. NuovoHeartbeatAlarm still runs the same check on
     * each heartbeat.
     */
    override fun onRunAsync(context: Context, intent: Intent) {
        AppLogger.info("FNL: ValtaLorAlarm : onRunAsync of ValtaLorAlarm called")

        val valtaLor = ValtaLor.loadOnSameThread()
        if (valtaLor != null &&
            (ValtaLorManager.isSchedulerActive(valtaLor) || ValtaLorManager.hasLockDates(valtaLor))
        ) {
            ValtaLorManager.checkAndApplyLock()

            // Re-arming after the check sets the next run for 00:15. Because every schedule method
            // shares request code 1001, this replaces any alarm set by scheduleAfter or schedule.
            scheduleNext()
        }

        AppLogger.info("FNL: ValtaLorAlarm : onRunAsync of ValtaLorAlarm End")
    }
}
