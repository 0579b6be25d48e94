/*
 * Hosts a Google Play services location resolution dialog, since startResolutionForResult needs an
 * activity to call it. The Status to resolve arrives in the starting intent under the key result.
 * onCreate starts its resolution, and onActivityResult reports a successful outcome to
 * LocationTracker before finishing.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.common.api.Status
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationTracker
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

/**
 * This is responsible for starting Location Resolution Dialog
 * We can not start status.startResolutionForResult from an Application Context
 * So we need atleast activity to host this dialog resolution
 */
class LocationSettingActivity : LockTaskActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val intent = intent
            val status = intent.getParcelableExtra<Status>("result")
            // Without a Status there is nothing to resolve, so the activity closes at once.
            if (status == null) {
                AppLogger.i("Found status object null, So can't start gps dialog")
                finish()
                return
            }
            AppLogger.info(
                "is LocationSettingActivity running in lock task mode - %s",
                isLockTaskActive()
            )
            // When key_is_locked_in_nuovo is set, the device is a Samsung and the app is not
            // device owner, the settings package is enabled before the dialog starts.
            if (SecurePreferences.getBoolean("key_is_locked_in_nuovo", false)
                && DeviceUtils.isSamsung() && !AdminHelper.isDeviceOwner()
            ) {
                DevicePolicyController.setApplicationEnabled("com.android.settings", true)
            }
            // onActivityResult matches the request code passed here.
            status.startResolutionForResult(this, 1034)
            AppLogger.i("Started status.startResolutionForResult for dialog")
        } catch (e: Exception) {
            // Any failure while starting the resolution is logged, and the activity closes.
            AppLogger.e(e, "Exp while status.startResolutionForResult")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1034) {
            AppLogger.d("Result for Location request ----->$resultCode")
            // Any result code other than OK or CANCELED leaves the activity open.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    AppLogger.i("User has enabled gps from dialog")
                    val locationTracker = LocationTracker.getInstance(this)
                    // If getInstance returns null, no tracker is notified, but the activity still
                    // finishes.
                    locationTracker?.onLocationResolutionDone()
                    finish()
                }

                Activity.RESULT_CANCELED -> {
                    AppLogger.i("User has canceled gps dialog")
                    finish()
                }

                else -> {}
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object
}
