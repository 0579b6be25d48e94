/*
 * Retry dialog listener: on confirm it notifies the request's own dialog listener if one is set,
 * then asks the activity to request the same permissions again.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils

class RetryRequestCallback(private val activity: PermissionHelperActivity) :
    PermissionUtils.PermissionDialogListener() {

    override fun onConfirmed() {
        if (activity.permissionRequest!!.dialogEventListener != null) {
            activity.permissionRequest!!.dialogEventListener?.onConfirmed()
        }
        activity.checkAndRequestPermissions(activity.permissionRequest!!)
    }
}
