/*
 * Answers the platform's provisioning mode request with RESULT_OK and an intent that selects fully
 * managed device mode and asks to skip education screens, then finishes at once. Before Android 11
 * the result intent also carries the ACTION_PROVISION_MANAGED_DEVICE action.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions

/**
 * Answers the provisioning mode request with the fully managed device mode
 */
class ProvisioningModeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.i("ENTERPRISE_CHANGES: ProvisioningModeActivity::onCreate")
        // Only logs the incoming intent, and nothing in it changes the result.
        if (intent != null) {
            DeviceUtils.dumpIntent(intent)
        }

        // Result intent handed back to the provisioning flow
        val resultIntent = Intent()

        // On Android 11 and later the result intent has no action, only extras.
        if (!SdkVersions.isROrLater()) {
            resultIntent.action = DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE
        }

        // Skipping the education screen
        resultIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS,
                true
        )

        AppLogger.i("ENTERPRISE_CHANGES: ProvisioningModeActivity::DO mode.")
        resultIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
        )

        // Set result for Android to pick this
        setResult(RESULT_OK, resultIntent)
        // Because it finishes inside onCreate, the activity never shows UI.
        finish()
    }

    override fun onBackPressed() {
        // Set before super, so a back press that finishes the activity reports RESULT_CANCELED in
        // place of the earlier result.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

}
