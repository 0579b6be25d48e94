/*
 * Carries the permission names to ask for, the message resource ids and flags for ordinary and
 * permanent denial, and optional dialog and settings listeners. PermissionRequestBuilder gathers
 * the names and message settings, and build produces the request with both listeners null; callers
 * attach listeners afterwards through the mutable properties.
 */
package app.permission

import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import java.util.Arrays

class PermissionRequest(
    var permissions: Array<String>,
    var afterDenyMsgId: Int,
    var shouldDisplayDenyMsg: Boolean,
    var afterPermanentDenyMsgId: Int,
    var shouldDisplayPermanentDenyMsg: Boolean,
    var dialogEventListener: PermissionUtils.PermissionDialogListener?,
    var snackBarActionListener: PermissionUtils.SettingsOpener?
) {

    /**
     * Builds a new read-only list from the current array on each read.
     */
    val permissionList: List<String>
        get() = listOf(*permissions)

    override fun toString(): String {
        return "com.fenvelia.mobilock.nuovo.sdk.internal.permissions.models.PermissionRequest{" +
                "permissions=" + Arrays.toString(permissions) +
                ", afterDenyMsgId=" + afterDenyMsgId +
                ", shouldDisplayDenyMsg=" + shouldDisplayDenyMsg +
                ", afterPermanentDenyMsgId=" + afterPermanentDenyMsgId +
                ", shouldDisplayPermanentDenyMsg=" + shouldDisplayPermanentDenyMsg +
                ", mSnackBarActionListener=" + snackBarActionListener +
                ", mDialogEventListener=" + dialogEventListener +
                '}'.toString()
    }

    class PermissionRequestBuilder {

        /**
         * lateinit with no default: calling build before withPermissions throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mPermissions: Array<String>
        private var afterDenyMsgId: Int = 0
        private var afterPermanentDenyMsgId: Int = 0
        private var shouldDisplayDenyMsg: Boolean = false
        /**
         * Unset ids stay 0 and both display flags stay false.
         */
        private var shouldDisplayPermanentDenyMsg: Boolean = false

        fun withPermissions(vararg permission: String): PermissionRequestBuilder {
            // A vararg arrives as Array<out String>, so it is cast to match the field type; a
            // later call replaces the earlier permissions instead of adding to them.
            this.mPermissions = permission as Array<String>
            return this
        }

        fun withAfterPermanentDenyMsgId(afterPermanentDenyMsgId: Int): PermissionRequestBuilder {
            this.afterPermanentDenyMsgId = afterPermanentDenyMsgId
            return this
        }

        fun withAfterDenyMsgId(afterDenyMsgId: Int): PermissionRequestBuilder {
            this.afterDenyMsgId = afterDenyMsgId
            return this
        }

        fun withShouldDisplayPermanentDenyMsg(shouldDisplayPermanentDenyMsg: Boolean): PermissionRequestBuilder {
            this.shouldDisplayPermanentDenyMsg = shouldDisplayPermanentDenyMsg
            return this
        }

        fun withShouldDisplayDenyMsg(shouldDisplayDenyMsg: Boolean): PermissionRequestBuilder {
            this.shouldDisplayDenyMsg = shouldDisplayDenyMsg
            return this
        }

        /**
         * The listener arguments are always null here, since the builder has no setter for them.
         */
        fun build(): PermissionRequest {
            return PermissionRequest(
                mPermissions, afterDenyMsgId,
                shouldDisplayDenyMsg, afterPermanentDenyMsgId, shouldDisplayPermanentDenyMsg, null, null
            )
        }
    }
}
