/*
 * Collects the granted and denied results of one multi-permission request into two lists, filled
 * through the internal add methods, and answers summary questions over them.
 */
package app.permission

import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils

class MultiplePermissionsResponse internal constructor() {
    val grantedResponses: MutableList<PermissionGrantedResponse>
    val deniedResponses: MutableList<PermissionDeniedResponse>

    /**
     * True only if there is at least one denial, no grant, and every denial is permanent; e.g. two
     * permanent denials and no grants give true, but one grant makes it false.
     */
    val isAllPermanentlyDenied: Boolean
        get() = !deniedResponses.isEmpty() && grantedResponses.isEmpty() && !deniedResponses.any { !it.isPermanentlyDenied }

    /**
     * Method to check if no permission was denied
     *
     * @return true if all the permission are allowed
     */
    val isDeniedResponsesEmpty: Boolean
        get() = deniedResponses.isEmpty()

    init {
        grantedResponses = ArrayList()
        deniedResponses = ArrayList()
    }

    /**
     * Empties both lists so the object can hold another round of results.
     */
    fun clear() {
        grantedResponses.clear()
        deniedResponses.clear()
    }

    fun hasPermanentlyDenied(): Boolean {
        return deniedResponses.any { it.isPermanentlyDenied }

    }

    override fun toString(): String {
        return "MultiplePermissionsResponse{" +
                "grantedResponses=" + PermissionUtils.joinToString(grantedResponses) +
                ", deniedResponses=" + PermissionUtils.joinToString(deniedResponses) +
                '}'.toString()
    }

    internal fun addGrantedResponse(permissionGrantedResponse: PermissionGrantedResponse): Boolean {
        return grantedResponses.add(permissionGrantedResponse)
    }

    internal fun addDeniedResponse(permissionDeniedResponse: PermissionDeniedResponse): Boolean {
        return deniedResponses.add(permissionDeniedResponse)
    }
}
