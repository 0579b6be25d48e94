/*
 * Adapts a PermissionHostBase listener to PermissionRequester: request() is forwarded to the
 * listener, and a multi-permission response is reduced to a single listener callback.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import app.permission.MultiplePermissionsResponse
import app.permission.PermissionGrantedResponse
import app.permission.PermissionRequest

class PermissionCallbackAdapter(private val listener: PermissionHostBase?) :
    PermissionRequester {

    override fun request(): PermissionRequest? {
        return listener?.getRequest()
    }

    override fun attach(response: MultiplePermissionsResponse?) {
        val grantedResponses = response?.grantedResponses as List<PermissionGrantedResponse>
        val deniedResponses = response!!.deniedResponses
        // A denial wins over a grant, and only the first entry of a list is used: with granted [A]
        // and denied [B], only onDenied(B) fires.
        if (deniedResponses.isNotEmpty()) {
            val deniedResponse = deniedResponses[0]
            listener?.onDenied(deniedResponse)
        } else if (grantedResponses.isNotEmpty()) {
            val grantedResponse = grantedResponses[0]
            listener?.onGranted(grantedResponse)
        } else {
            // Neither list has entries, so the listener gets an error response through onRationale
            // instead.
            listener?.onRationale(
                    PermissionErrorResponse
                    .ofPermission("Not getting grant result nor denied result")
            )
        }
    }
}
