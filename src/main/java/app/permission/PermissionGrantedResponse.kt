package app.permission

/**
 * Instances come only from the internal create factory. The permission name is fixed once set.
 */
class PermissionGrantedResponse private constructor(permission: String) {
    /**
     * Returns the name of the permission having granted response by the user
     *
     * @return the name of the permission
     */
    val permission: String

    init {
        this.permission = permission
    }

    override fun toString(): String {
        return "PermissionGrantedResponse{" +
                "mPermission='" + permission + '\'' +
                '}'.toString()
    }

    /**
     * The factory is internal, so code outside the module cannot mark a permission granted.
     */
    companion object PermissionGrantedFactory {
        internal fun ofPermission(permission: String): PermissionGrantedResponse {
            return PermissionGrantedResponse(permission)
        }
    }
}
