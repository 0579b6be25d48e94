/*
 * Responds to changes in the exact-alarm permission by cancelling the current ping and
 * rescheduling through ValtaLorManager, but only when the SDK holds a device auth token. The
 * companion supplies the matching filter for registering the receiver.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import valtalor.ValtaLorManager

class ExactAlarmPermissionStateReceiver : BroadcastReceiver() {
    companion object {
        fun createPermissionFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")
            return filter
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Unauthenticated devices skip both the cancel and the reschedule.
        if (!DeviceAuthToken.hasToken()) {
            return
        }

        intent.action?.let { _ ->
            AppLogger.i("User has changed set exact permission state, is granted - %s", PermissionUtils.canScheduleExactAlarms())

            // Cancelling first means the reschedule below starts with no pending ping.
            PingManager.cancelPing()

            ValtaLorManager.loadAndSchedule()
        }
    }
}
