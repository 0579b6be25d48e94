/*
 * Requests a settings sync when the SIM state changes or the device finishes booting. onReceive
 * hands each broadcast to handleStateChange on an io thread and discards any error through
 * onErrorComplete. SIM changes are acted on only after authentication, only while ShutDownReceiver
 * reports no shutdown, and only for the ABSENT or LOADED states; LOADED also schedules
 * DeviceInfoWork. Boot completion requests a sync with none of these checks.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.SyncSettingsTrigger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SimState
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DeviceInfoWork
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class SimStateChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast returns at once; the checks and sync requests run later, off the main
        // thread.
        Single.fromCallable { handleStateChange(intent, this, context) }
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe()
    }

    companion object {

        /**
         * Creates an IntentFilter which listens for sim state change and boot completed events
         */
        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.SIM_STATE_CHANGED")
            filter.addAction(Intent.ACTION_BOOT_COMPLETED)
            return filter
        }

        private fun handleStateChange(intent: Intent, receiver: SimStateChangeReceiver, context: Context) {
            // Sim state changes and device boot both request a settings sync
            val action = intent.action

            if (TextUtils.equals("android.intent.action.SIM_STATE_CHANGED", action)) {
                if (!DeviceAuthToken.hasToken()) {
                    AppLogger.i("Ignore sim state change event as we are not authenticated yet")
                    return
                }

                if (ShutDownReceiver.isShuttingDown()) {
                    AppLogger.i("simstate : onSimStateChanged() - device is shutting down.")
                    return
                }

                // The state comes from the ss extra; a broadcast without it is ignored.
                val simState = intent.getStringExtra("ss")
                if (simState == null) {
                    AppLogger.i("simstate : onSimStateChanged() - sim state is NULL :(")
                    return
                }

                // Any other SIM state causes no work.
                if (TextUtils.equals(SimState.ABSENT.value, simState) || TextUtils.equals(SimState.LOADED.value, simState)) {
                    if (TextUtils.equals(SimState.LOADED.value, simState)) {
                        DeviceInfoWork.schedule(true)
                    }
                    SyncSettingsTrigger.requestSync()
                }
            } else if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, action)) {
                AppLogger.i("simstate : action BOOT_COMPLETED received")
                // Boot needs no token or shutdown check here.
                SyncSettingsTrigger.requestSync()
            }
        }
    }
}
