/*
 * Reports whether a phone call is active and watches phone state broadcasts so that the outgoing
 * call policy is applied again after a call ends. isInCall reads the current call state from
 * TelephonyManager when asked. registerReceiver installs a PhoneStateReceiver on the SDK context,
 * and that receiver calls unregisterReceiver the first time the state changes to idle, so each
 * registration handles one call ending.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

/**
 * 1. To Track that there is an active phone call or not.
 * We use TelephonyManager for this with checking for CALL_STATE_OFFHOOK
 * 2. Register for phone call events for tracking call state updates.
 */
internal object PhoneCallMonitor {

    var phoneStateReceiver: PhoneStateReceiver? = null

    /**
     * Only OFFHOOK counts, so a ringing phone returns false; a missing manager or any exception
     * also gives false.
     */
    fun isInCall(): Boolean {
        var inCall = false

        try {
            val manager = DeviceUtils.getTelephonyManager()
            if (manager != null) {
                val callState = manager.getCallState()
                inCall = callState == TelephonyManager.CALL_STATE_OFFHOOK
            }
        } catch (e: Exception) {
        }
        return inCall
    }

    /**
     * Each call stores a new receiver in the field before registering it; exceptions are ignored.
     */
    fun registerReceiver() {
        try {
            phoneStateReceiver = PhoneStateReceiver()
            val context: Context = Nuovo.instance().context()
            context.registerReceiver(phoneStateReceiver, phoneStateReceiver!!.createIntentFilter())
        } catch (e: Exception) {
        }
    }

    fun unregisterReceiver() {
        try {
            if (phoneStateReceiver != null) {
                Nuovo.instance().context().unregisterReceiver(phoneStateReceiver)
            }
        } catch (e: Exception) {
        }
    }

    class PhoneStateReceiver : BroadcastReceiver() {

        /**
         * The start value 0 equals CALL_STATE_IDLE, so a first idle broadcast does nothing. Action
         * needs a change, for example OFFHOOK followed by IDLE.
         */
        private var lastCallState: Int = 0

        fun createIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)

            return filter
        }

        override fun onReceive(context: Context, intent: Intent) {

            if (intent.extras == null) return

            val strState: String? = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
            val strNumber: String? = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)

            // A missing or unrecognised state is treated as idle.
            val state: Int = when (strState) {
                TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                else -> TelephonyManager.CALL_STATE_IDLE
            }

            if (lastCallState != state) {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        // Call ended, apply regular policies
                        AppLogger.i("call ended..going to apply outgoing call policy as per dashboard")
                        DevicePolicyController.syncOutgoingCalls()
                        // This unregisters the receiver held in phoneStateReceiver, so broadcasts
                        // stop after the first call ends until registerReceiver runs again.
                        unregisterReceiver()
                    }
                }

                lastCallState = state
            }
        }
    }
}
