/*
 * On user unlock or screen on, checks on an IO thread whether a lock may be due and, if so,
 * schedules the ValtaLor alarm. checkValtaLor throttles itself with the last_als_check timestamp
 * in SecurePreferences. It then requires device state 0 and a stored ValtaLor before asking
 * ValtaLorManager whether the scheduler is active or today is a lock date. Every failure along the
 * way is swallowed, so a failed check simply schedules nothing.
 */
package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.DateUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.ValtaLorAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import valtalor.ValtaLorManager

class UnlockScreenReceiver : BroadcastReceiver() {

    companion object UnlockScreenFilters {
        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_USER_UNLOCKED)
            filter.addAction(Intent.ACTION_SCREEN_ON)
            return filter
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            AppLogger.logger.c("FNL: Intent action %s", intent.action)
            if (intent.action == Intent.ACTION_USER_UNLOCKED ||
                intent.action == Intent.ACTION_SCREEN_ON) {

                // Check the lock schedule off the main thread
                Single.fromCallable { checkValtaLor() }
                        .subscribeOn(Schedulers.io())
                        .onErrorComplete()
                        .subscribe()
            }
        } catch (e: Exception) {
        }

    }

    private fun checkValtaLor() {
        try {
            val currTime = System.currentTimeMillis()
            // With no stored check, the default of -1 makes the gap larger than the window, so the
            // first call always proceeds.
            val lastCheck = SecurePreferences.getLong("last_als_check", -1L)

            val duration = currTime - lastCheck
            // The window is five minutes, 5 × 60000 = 300000 ms: after a check at 10:00:00, a
            // screen on at 10:04 is ignored and one at 10:06 is checked; a gap of exactly 300000
            // ms is also ignored.
            val minute = 5L * DateUtils.MINUTE_IN_MILLIS

            // Silently ignore duplicates
            if (duration <= minute) {
                return
            }
            // The timestamp is stored before the remaining checks, so a check that stops early
            // still starts a new five-minute window.
            SecurePreferences.putValue("last_als_check", System.currentTimeMillis())

            val syncSettings = SyncSettings.getSettingsOnCallingThread()
            val deviceState = syncSettings?.currentDeviceState()
            // A missing SyncSettings gives a null state, which also differs from 0 and returns.
            if (deviceState != 0) {
                return
            }

            val ls = ValtaLor.loadOnSameThread()
            if (ls == null) {
                return
            }
            if (ValtaLorManager.isSchedulerActive(ls) || ValtaLorManager.isTodayLockDate(ls)) {
                AppLogger.logger.c("FNL: Possible time to Lock, running an alarm")
                ValtaLorAlarm.schedule()
            }
        } catch (e: Exception) {
        }
    }
}
