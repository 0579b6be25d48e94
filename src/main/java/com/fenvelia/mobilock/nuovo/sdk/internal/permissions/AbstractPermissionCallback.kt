package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import app.permission.MultiplePermissionsResponse
import app.permission.PermissionRequest2

abstract class AbstractPermissionCallback : PermissionRequester {

    private var currentRequest: PermissionRequest2? = null

    /**
     * A request set through setRequest is used once. After attach delivers a result,
     * getDefaultRequest applies again.
     */
    override fun request(): PermissionRequest2? {
        return currentRequest ?: getDefaultRequest()
    }

    /**
     * Child class can construct the permission request
     *
     * @return the Permission request
     */
    abstract fun getDefaultRequest(): PermissionRequest2

    fun setRequest(mPermissionRequest: PermissionRequest2) {
        this.currentRequest = mPermissionRequest
    }

    abstract fun handleResult(response: MultiplePermissionsResponse?)

    override fun attach(response: MultiplePermissionsResponse?) {
        handleResult(response)
        // Cleared only after handleResult returns, so a setRequest made inside handleResult is
        // discarded.
        currentRequest = null
    }

}
