/*
 * Turns Samsung Knox license broadcasts into a stored "is_license_activated" flag and an event on
 * the SDK bus: EnterpriseLicenseActivatedEvent on success and KnoxActivationErrorEvent on failure.
 * The KNOX_LICENSE_STATUS path first drops result type 801. It then either parses the intent
 * through SamsungKnoxPolicy.LicenseStatus or passes the raw status to DevicePolicyController,
 * depending on a value read from the active policy. The LICENSE_STATUS path always parses, and any
 * other action only reaches the closing log line.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.SamsungKnoxPolicy
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import app.result.KnoxActivationErrorEvent
import result.EnterpriseLicenseActivatedEvent

/**
 * A BroadcastReceiver for Knox activation status on Samsung devices.
 *
 * It listens for two specific actions:
 * 1. `com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS`
 * 2. `com.samsung.android.knox.intent.action.LICENSE_STATUS`
 *
 * It then handles the activation or failure logic accordingly, updates [SecurePreferences],
 * and posts events to the event bus.
 */
class KnoxActivationReceiver : BroadcastReceiver() {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.i("Received Knox Activation Receiver")
        DeviceUtils.dumpIntent(intent)
        val extra = intent.extras

        var status: String? = null
        var errorCode: String? = null
        // This stays 0 when the intent has no extras, so the 801 check below does not return.
        var resultType = 0

        // This is null when there is no active policy, and on the KNOX_LICENSE_STATUS path that
        // skips all handling except the final log.
        val knoxSdkVersion = DevicePolicyController.getActivePolicy()?.getBatteryLevel()

        if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS" == intent.action) {
            if (extra != null) {
                status = extra.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS")
                // A missing error code becomes the string of Int.MIN_VALUE, "-2147483648", so the
                // logs show that number instead of null.
                errorCode = extra
                        .getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE",
                                Int.MIN_VALUE).toString()
                resultType = extra.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE")
            }

            // This early return also skips every preference write, every event and the closing log
            // line.
            if (resultType == 801) {
                // We are not considering validation type.
                AppLogger.i("knox : we won't consider validation type. status - %s, error code - %s", status, errorCode)
                return
            }

            if (knoxSdkVersion != null) {
                // At 2.8 or above the whole intent is parsed; below it only the status string is
                // used.
                if (knoxSdkVersion >= 2.8) {
                    val licenseStatus = SamsungKnoxPolicy.LicenseStatus.parse(intent)
                    if (licenseStatus.isSuccess) {
                        SecurePreferences.putValue("is_license_activated",
                                true)
                        Nuovo.instance().bus().post(EnterpriseLicenseActivatedEvent())
                    } else {
                        SecurePreferences.putValue("is_license_activated",
                                false)
                        Nuovo.instance().bus().post(KnoxActivationErrorEvent())
                    }
                } else {
                    // Below 2.8 the raw status, possibly null, is passed on first. Only a
                    // non-"success" status writes false and posts the error event, while success
                    // writes nothing here. TextUtils.equals treats null as unequal to "success",
                    // so a missing status counts as failure.
                    DevicePolicyController.setLicenseKey(status)
                    if (!TextUtils.equals(status, "success")) {
                        SecurePreferences.putValue("is_license_activated",
                                false)
                        Nuovo.instance().bus().post(KnoxActivationErrorEvent())
                    }
                }
            }

        } else if ("com.samsung.android.knox.intent.action.LICENSE_STATUS" == intent.action) {
            if (extra != null) {
                status = extra.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS")
                errorCode = extra.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE",
                        Int.MIN_VALUE).toString()
            }

            // Here the outcome comes only from the parsed intent; status and errorCode are used
            // only for the log.
            val licenseStatus = SamsungKnoxPolicy.LicenseStatus.parse(intent)
            if (licenseStatus.isSuccess) {
                SecurePreferences.putValue("is_license_activated", true)
                Nuovo.instance().bus().post(EnterpriseLicenseActivatedEvent())
            } else {
                SecurePreferences.putValue("is_license_activated", false)
                Nuovo.instance().bus().post(KnoxActivationErrorEvent())
            }
        }

        // Logs the value read as knoxSdkVersion, together with the action, status and error code,
        // for every broadcast except the 801 early return.
        AppLogger.i("knox : knox sdk version = %s  Received action %s with status = %s and errorCode = %s", knoxSdkVersion, intent.action, status, errorCode)
    }
}
