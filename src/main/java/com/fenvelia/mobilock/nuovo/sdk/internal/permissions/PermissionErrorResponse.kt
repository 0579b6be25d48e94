/*
 * Immutable holder for a permission error message that can only be built through ofPermission and
 * is read back through errorMessage or toString.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions

class PermissionErrorResponse private constructor(private val mErrorMessage: String) {

    override fun toString(): String {
        return "PermissionErrorResponse{mErrorMessage='$mErrorMessage'}"
    }

    val errorMessage: String
        get() = mErrorMessage

    companion object {
        fun ofPermission(permission: String): PermissionErrorResponse {
            return PermissionErrorResponse(permission)
        }
    }
}
