/*
 * Records provisioning data from the launching intent and then finishes without showing UI. It
 * saves the intent and its admin extras bundle in SecurePreferences and pulls an enrollment token
 * from the bundle's management_server URL. When the app is device owner, it also reinitialises
 * policy providers and sets the fake launcher before reporting RESULT_OK.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

/**
 * Copies the enrollment token from the managed server url in the provisioning extras
 * and then finishes the activity.
 */
class ProvisioningComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.i("ProvisioningComplianceActivity::onCreate")
        if (intent != null) {
            SecurePreferences.setEnrollmentIntent(intent)
            // getParcelableExtra gives null when the admin extras are absent. The result is stored
            // under enrollment_intent_bundle either way, before the null check.
            val extras = intent.getParcelableExtra<PersistableBundle>(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
            )
            SecurePreferences.putBundle("enrollment_intent_bundle", extras)
            if (extras != null) {
                val managedUrl = extras.getString("management_server")
                if (!TextUtils.isEmpty(managedUrl)) {
                    // The token is whatever extractParamValue derives from the URL. An empty or
                    // null result is only logged, and no token is stored.
                    val enrollmentToken = DeviceUtils.extractParamValue(managedUrl)
                    if (!TextUtils.isEmpty(enrollmentToken)) {
                        SecurePreferences.putValue("enrollment_token", enrollmentToken)
                    } else {
                        AppLogger.w("Could not fetch the enrollment token from managed url")
                    }
                } else {
                    AppLogger.w("Could not fetch the managed url from bundle")
                }
            } else {
                AppLogger.w("Could not fetch extra provisioning bundle from intent")
            }
            // Logs the intent contents after parsing, whether or not a token was found.
            DeviceUtils.dumpIntent(intent)
        }
        // Runs even when no intent or token was present.
        if (AdminHelper.isDeviceOwner()) {
            DevicePolicyController.reinitProviders()
            AppLogger.w("Setting fake launcher")
            DevicePolicyController.setFakeLauncher(this)
        } else {
            AppLogger.w("NuovoPay is not Device Owner why are we here??")
        }
        // RESULT_OK is returned whether or not a token was found or the app is device owner.
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.w("destroying provisioned activity")
    }

}
