/*
 * Observer action that asks the active device policy to grant permissions to the given package,
 * but only when that policy is enabled.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import app.core.ActionObserver
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController

class ApplyPolicyTask(private val packageName: String?) : ActionObserver() {

    override fun runAction() {
        if (DevicePolicyController.getActivePolicy()!!.isEnabled) {
            DevicePolicyController.getActivePolicy()!!.grantPermissions(packageName!!)
        }
    }
}
