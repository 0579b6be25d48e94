package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test set-up: this app as device owner, with the policy controller bound to this test's app. */
object DeviceOwner {

    fun make() {
        val context = RuntimeEnvironment.getApplication()
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // A device owner is an active admin too
        shadowOf(dpm).setDeviceOwner(AdminHelper.getAdminComponent())
        // The controller is one object per process; this app's device-policy service and context
        // are handed to it as after provisioning (ProvisioningComplianceActivity re-inits it too).
        rebind("adminPolicyManager", dpm)
        rebind("context", context)
        DevicePolicyController.setDevicePolicyManager(dpm)
        DevicePolicyController.reinitProviders()
    }

    private fun rebind(name: String, value: Any) {
        val field = DevicePolicyController::class.java.getDeclaredField(name)
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }
}
