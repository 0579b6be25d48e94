package app.permission

/**
 * Instances come only from the internal create factory, so code outside the module can only read
 * them.
 */
class PermissionDeniedResponse private constructor(permission: String, internal val isPermanentlyDenied: Boolean) {
    /**
     * Returns the name of the permission having ungranted response from the user
     *
     * @return the name of the permission
     */
    val permission: String

    init {
        this.permission = permission
    }

    override fun toString(): String {
        return "PermissionDeniedResponse{" +
                "mRequestedPermission='" + permission + '\'' +
                ", bPermanentlyDenied=" + isPermanentlyDenied +
                '}'.toString()
    }

    /**
     * The factory is internal, so only this module decides whether a denial counts as permanent.
     */
    companion object PermissionDeniedFactory {

        internal fun ofPermission(permission: String, isPermanentlyDenied: Boolean): PermissionDeniedResponse {
            return PermissionDeniedResponse(permission, isPermanentlyDenied)
        }
    }
}
