package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import app.core.SetupGate

/**
 * Listens for shutdown and power off broadcasts to know if the device is shutting down.
 */
class ShutDownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.i("shutdown receiver....")
        shuttingDown = true

        val isUnLocked = !SecurePreferences.getBoolean("key_is_locked_in_nuovo", false)
        if (isUnLocked) {
            // Set the fake launcher when this device is not locked
            DevicePolicyController.setFakeLauncher(Nuovo.INSTANCE.context())
        } else {
            AppLogger.i(
                "Not setting fake launcher, isUnLocked - %s, allowed to apply core policy - %s",
                isUnLocked, SetupGate.isCorePolicyAllowed()
            )
        }
    }

    companion object ShutdownHelper {
        // To identify if the device is shutting down
        private var shuttingDown = false

        fun setShutdownFlag(shuttingDown: Boolean) {
            this.shuttingDown = shuttingDown
        }

        fun isShuttingDown(): Boolean {
            return shuttingDown
        }

        /**
         * Creates an IntentFilter which listens for shutdown and power off events
         */
        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SHUTDOWN)
            filter.addAction("android.intent.action.QUICKBOOT_POWEROFF")
            return filter
        }
    }
}
