package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test set-up: this app as device owner (AppTestRunner has bound the policy controller to this test's app). */
object DeviceOwner {

    fun make() {
        val context = RuntimeEnvironment.getApplication()
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // A device owner is an active admin too
        shadowOf(dpm).setDeviceOwner(AdminHelper.getAdminComponent())
        // The providers are chosen again now that the app is device owner (ProvisioningComplianceActivity re-inits them too).
        DevicePolicyController.reinitProviders()
    }
}
