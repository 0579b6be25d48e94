package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import app.core.ActionObserver

object DevicePolicyController {
    internal class LockTaskRemover(private val disableApp: Boolean,
                                   private val controller: DevicePolicyController,
                                   private val packageName: String?) : ActionObserver() {

        override fun runAction() {
            if (disableApp) {
                controller.setApplicationEnabled(packageName, false)
            }

            try {
                // Lock-task packages are only edited for a device owner on Oreo or later. Any
                // failure here is ignored, so a disable done above still stands.
                if (controller.isDeviceOwnerProvider && SdkVersions.isOreoOrLater) {
                    // The returned array is copied into a mutable list. A package that is not
                    // listed leaves the list unchanged when it is written back.
                    val lockTaskPackages = controller.devicePolicyManager!!.getLockTaskPackages(AdminHelper.getAdminComponent()).toMutableList()
                    lockTaskPackages.remove(packageName)
                    controller.devicePolicyManager!!.setLockTaskPackages(AdminHelper.getAdminComponent(), lockTaskPackages.toTypedArray())
                }
            } catch (e: Exception) {

            }
        }
    }
}
