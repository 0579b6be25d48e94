/*
 * Base requester holding an optional one-shot request: request() returns it or the subclass
 * default, and attach() hands the response to handleResult and then drops it.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

import app.permission.MultiplePermissionsResponse
import app.permission.PermissionRequest

abstract class AbstractPermissionCallback : PermissionRequester {

    private var currentRequest: PermissionRequest? = null

    override fun request(): PermissionRequest? {
        return currentRequest ?: getDefaultRequest()
    }

    /**
     * Child class can construct the permission request
     *
     * @return the Permission request
     */
    abstract fun getDefaultRequest(): PermissionRequest

    fun setRequest(mPermissionRequest: PermissionRequest) {
        this.currentRequest = mPermissionRequest
    }

    abstract fun handleResult(response: MultiplePermissionsResponse?)

    override fun attach(response: MultiplePermissionsResponse?) {
        handleResult(response)
        // Cleared only after handleResult, so request() still returns the set request while the
        // result is being handled.
        currentRequest = null
    }

}
