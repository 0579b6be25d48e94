package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import app.core.SnackbarHelper
import dialog.BaseDialog
import dialog.CustomDialog
import app.permission.MultiplePermissionsResponse
import app.permission.PermissionDeniedResponse

/**
 * Helpers for checking, reporting and requesting the SDK app's runtime permissions, and for the
 * dialogs and snackbars that send the user to the app's settings page.
 */
object PermissionUtils {

    // Permissions known to the SDK, with their manifest names
    enum class Permission(var permissionName: String) {
        ACCESS_BACKGROUND_LOCATION(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        ACCESS_COARSE_LOCATION(android.Manifest.permission.ACCESS_COARSE_LOCATION),
        ACCESS_FINE_LOCATION(android.Manifest.permission.ACCESS_FINE_LOCATION),
        READ_EXTERNAL_STORAGE(android.Manifest.permission.READ_EXTERNAL_STORAGE),
        WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
        GET_ACCOUNTS(android.Manifest.permission.GET_ACCOUNTS),
        READ_PHONE_STATE(android.Manifest.permission.READ_PHONE_STATE),
        CAMERA(android.Manifest.permission.CAMERA),
        SYSTEM_OVERLAY(android.Manifest.permission.SYSTEM_ALERT_WINDOW),
        WRITE_SETTINGS(android.Manifest.permission.WRITE_SETTINGS),
        REQUEST_INSTALL_PACKAGES(android.Manifest.permission.REQUEST_INSTALL_PACKAGES);

        val manifestName: String
            get() {
                return permissionName
            }

        // Returns the manifest names of all permissions
        fun listPermissionNames(): List<String> {
            // Returns the same list as getAllPermissionNames, but needs an entry to call it on.
            return values().map { it.manifestName }.toList()
        }

        companion object {
            // Returns the manifest names of all permissions
            fun getAllPermissionNames(): List<String> {
                return values().map { it.manifestName }.toList()
            }
        }
    }

    // Represents the status of the permissions requested by the app
    class PermissionsStatus {
        val grantedPermissions: MutableList<String> = ArrayList()

        val deniedPermissions: MutableList<String> = ArrayList()

        // Adds a denied permission to the list
        fun addDeniedPermission(permission: String) {
            deniedPermissions.add(permission)
        }

        // Adds a granted permission to the list
        fun addGrantedPermission(permission: String) {
            grantedPermissions.add(permission)
        }

        // Converts the PermissionsStatus object to a string representation
        override fun toString(): String {
            return "PermissionsStatus{" +
                    "grantedPermissions=" + joinToString(grantedPermissions) +
                    ", deniedPermissions=" + joinToString(deniedPermissions) +
                    '}'
        }

        // Checks if there are no critical permissions denials
        fun hasNoCriticalDenials(): Boolean {
            if (deniedPermissions.isEmpty()) {
                return true
            }
            val permissionNames: List<String> = Permission.getAllPermissionNames()
            for (deniedPermission in deniedPermissions) {
                if (permissionNames.contains(deniedPermission)) {
                    return false
                }
            }
            return true
        }

        // Checks if there are no denied permissions
        fun hasNoDeniedPermissions(): Boolean {
            return deniedPermissions.size == 0
        }
    }

    // Returns true if the permission is a location permission
    fun isLocationPermission(permission: String?): Boolean {
        // TextUtils.equals treats null as unequal to any name, so a null permission returns false.
        return TextUtils.equals(permission, "android.permission.ACCESS_FINE_LOCATION") ||
                TextUtils.equals(permission, "android.permission.ACCESS_BACKGROUND_LOCATION") ||
                TextUtils.equals(permission, "android.permission.ACCESS_COARSE_LOCATION")
    }

    /**
     * Checks if the app has been granted a specific permission.
     * @param permissionName The name of the permission being checked. This should match
     *                       one of the standard Android permissions (e.g.,
     *                       [android.Manifest.permission.CAMERA],
     *                       [android.Manifest.permission.ACCESS_FINE_LOCATION]).
     * @return `true` if the included permission is granted to this app, `false` otherwise.
     */
    fun isPermissionGranted(permissionName: String): Boolean {
        val context = Nuovo.instance().context()
        return (checkSelfPermission(context, permissionName)
                == PackageManager.PERMISSION_GRANTED)
    }

    fun isFineLocationGranted(): Boolean {
        return isPermissionGranted(Permission.ACCESS_FINE_LOCATION.manifestName)
    }

    fun isCoarseLocationGranted(): Boolean {
        return isPermissionGranted(Permission.ACCESS_COARSE_LOCATION.manifestName)
    }

    fun isAnyLocationGranted(): Boolean {
        return isFineLocationGranted() || isCoarseLocationGranted()
    }

    fun checkSelfPermission(context: Context?, permission: String?): Int {
        // Both arguments must be non-null; a null context or permission throws
        // NullPointerException.
        return ContextCompat.checkSelfPermission(context!!, permission!!)
    }

    val appPermissionsStatus: PermissionsStatus
        // Returns the app's permissions status
        get() {
            val packageName: String = Nuovo.INSTANCE.context().packageName
            return getPermissionsStatus(packageName)
        }

    /**
     * Retrieves the list of denied non-location permissions for the current app.
     *
     * This method fetches the permissions status of the current app and removes any
     * location-related permissions from the list of denied permissions. Exceptions
     * during the removal are ignored.
     *
     * @return A list of denied non-location permissions.
     */
    fun getDeniedNonLocationPermissions(): MutableList<String>? {
        val packageName: String = Nuovo.INSTANCE.context().packageName
        val status = getPermissionsStatus(packageName)
        val permissions: MutableList<String>? = status.deniedPermissions // Fetch list of denied permissions

        // Remove location-related permissions from the list
        if (permissions != null) {
            try {
                permissions.remove(Permission.ACCESS_FINE_LOCATION.manifestName)
                permissions.remove(Permission.ACCESS_COARSE_LOCATION.manifestName)
                permissions.remove(Permission.ACCESS_BACKGROUND_LOCATION.manifestName)
            } catch (e: Exception) {
                // Ignored
            }
        }

        return permissions
    }


    // Returns the status of any dangerous permissions for a package
    fun getPermissionsStatus(packageName: String): PermissionsStatus {
        val dangerousPermissions = getDangerousPermissions(packageName)
        val status = PermissionsStatus()

        for (permissionInfo in dangerousPermissions) {
            val granted = checkSelfPermission(
                Nuovo.INSTANCE.context(),
                permissionInfo.name
            )
            when (granted) {
                PackageManager.PERMISSION_GRANTED -> status.addGrantedPermission(permissionInfo.name)
                PackageManager.PERMISSION_DENIED -> {
                    // For these two names the runtime result alone does not decide where they are
                    // listed.
                    if (DeviceUtils.isAtLeastQ() && (
                                TextUtils.equals(
                                    Permission.WRITE_EXTERNAL_STORAGE.manifestName,
                                    permissionInfo.name
                                ) ||
                                        TextUtils.equals(
                                            Permission.READ_EXTERNAL_STORAGE.manifestName,
                                            permissionInfo.name
                                        ))
                    ) {
                        // On Android 10 and later the storage permissions are not judged by the runtime
                        // check alone: write access is checked separately, read access is skipped.
                        if (TextUtils.equals(
                                Permission.WRITE_EXTERNAL_STORAGE.manifestName,
                                permissionInfo.name
                            )
                        ) {
                            // Here the runtime check already said denied, so the device-policy
                            // grant state can still move the permission into the granted list.
                            if (!canWriteExternalStorage()) {
                                // Add the permission to the denied list if storage checks fail
                                status.addDeniedPermission(permissionInfo.name)
                            } else {
                                status.addGrantedPermission(permissionInfo.name)
                            }
                        }
                    } else {
                        // Add all other denied permissions to the denied list
                        status.addDeniedPermission(permissionInfo.name)
                    }
                }
            }
        }
        return status
    }

    // Get list of dangerous permissions for a package
    fun getDangerousPermissions(packageName: String?): MutableList<PermissionInfo> {
        val list = mutableListOf<PermissionInfo>()
        val permissions: List<String> = DeviceUtils.getRequestedPermissions(
            packageName!!,
            false
        )!!
        for (permission in permissions) {
            try {
                val pm: PackageManager = Nuovo.INSTANCE.context().packageManager
                val permissionInfo: PermissionInfo = pm.getPermissionInfo(permission, 0)
                // Masking keeps only the base level, so a dangerous permission that also carries
                // extra flag bits still matches PROTECTION_DANGEROUS.
                val perm = permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
                if (perm == PermissionInfo.PROTECTION_DANGEROUS) {
                    list.add(permissionInfo)
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                // Ignore if permission is not defined by any installed package
            }
        }
        return list
    }

    /**
     * The policy grant state is only read on Android 10 and later when this app is device or
     * profile owner; otherwise the plain runtime check decides.
     */
    private fun canWriteExternalStorage(): Boolean {
        if (!DeviceUtils.isAtLeastQ() || AdminHelper.isDeviceOrProfileOwner().not()) {
            return isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE.manifestName)
        }

        try {
            val devicePolicy = DeviceUtils.getDevicePolicyManager()

            // If no DevicePolicyManager is returned, currentState is null, matches no branch below
            // and the result is false.
            val currentState = devicePolicy?.getPermissionGrantState(
                AdminHelper.getAdminComponent(),
                Nuovo.INSTANCE.context().packageName,
                Permission.WRITE_EXTERNAL_STORAGE.manifestName
            )

            // Permission denied by the admin
            if (currentState == DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED) {
                return false
            }

            // Permission granted by the admin
            if (currentState == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                return true
            }

            // No admin policy for this permission
            if (currentState == DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT) {
                val state = isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE.manifestName)

                if (state) {
                    return true
                }

                // special case, need to check state if external storage is using legacy
                if (AdminHelper.isDeviceOrProfileOwner() && Environment.isExternalStorageLegacy()) {
                    return true
                }
            }

            return false
        } catch (e: Throwable) {
            return isPermissionGranted(Permission.WRITE_EXTERNAL_STORAGE.manifestName)
        }
    }

    /**
     * Checks if the app has declared a specific permission in its manifest.
     *
     * This method verifies whether the app is intended to request the given permission
     * by checking the manifest file. It checks for both regular requested permissions
     * and, optionally, optional permissions.
     *
     * @param permission The name of the permission being checked (e.g., [android.Manifest.permission.CAMERA]).
     * @param includeOptional Whether to include optional permissions in the check.
     * @return `true` if the permission is declared in the app's manifest, `false` otherwise.
     *
     * @see arePermissionsGranted
     */
    fun isPermissionDeclared(permission: String, includeOptional: Boolean): Boolean {
        val packageName: String = Nuovo.INSTANCE.context().packageName
        val permissions: List<String>? = DeviceUtils.getRequestedPermissions(
            packageName,
            includeOptional
        )
        // A null or empty requested list means nothing is declared.
        if (permissions.isNullOrEmpty()) {
            return false
        }

        for (curPermission in permissions) {
            try {
                val pm: PackageManager = Nuovo.INSTANCE.context().packageManager
                // Throws for permissions the device does not define, so such a name is skipped and
                // reported as undeclared even if the manifest lists it.
                pm.getPermissionInfo(curPermission, 0)
                if (permission == curPermission) {
                    return true
                }
            } catch (ignore: PackageManager.NameNotFoundException) {
                // Ignore if permission is not defined by any installed package
            }
        }
        return false
    }

    /**
     * Checks if all the specified permissions are declared in the app's manifest.
     *
     * This method iterates through a list of required permissions and verifies that
     * each permission is declared in the app's manifest.
     *
     * @param includeOptional Whether to include optional permissions in the check.
     * @param permissions The list of permissions to be verified.
     * @return `true` if all permissions are declared, `false` if any permission is missing.
     *
     * @see isPermissionDeclared
     */
    fun arePermissionsGranted(includeOptional: Boolean, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (!isPermissionDeclared(permission, includeOptional)) {
                return false
            }
        }

        return true
    }

    /**
     * Joins a collection into a single string that starts with a space, where each
     * element is prefixed with a further space.
     *
     * For example, given a list `["apple", "banana", "cherry"]`, the output would be:
     * `"  apple banana cherry"`.
     *
     * @param elements The collection of strings to join.
     * @return A string with all elements joined together.
     */
    fun joinToString(elements: Collection<*>): String {
        val result = StringBuilder(" ")
        for (element in elements) {
            result.append(" ").append(element)
        }
        return result.toString()
    }

    /**
     * Displays a permission settings dialog with a message and settings button.
     *
     * This method shows a dialog asking the user to grant a permission, providing
     * an option to navigate to the app's settings page.
     *
     * @param activity The current activity to display the dialog in.
     * @param messageResId The string resource ID for the permission request message.
     * @param finishActivity Whether to finish the current activity after dialog dismissal.
     * @param dialogEventListener The listener for dialog events.
     */
    fun showSettingsDialog(
        activity: Activity,
        messageResId: Int,
        finishActivity: Boolean,
        dialogEventListener: PermissionDialogListener?
    ) {
        val dialogMessage = Nuovo.INSTANCE.context().getString(messageResId)
        showSettingsDialogWithText(activity, dialogMessage, finishActivity, dialogEventListener)
    }

    private fun showSettingsDialogWithText(
        activity: Activity?,
        dialogMessage: String,
        finishActivity: Boolean,
        dialogEventListener: PermissionDialogListener?
    ) {
        // A null or finishing activity gets no dialog and no listener callback.
        if (activity == null || activity.isFinishing) {
            return
        }

        val settingsDialog = CustomDialog.Builder(
            activity, R.string.txt_permission_required,
            R.string.txt_settings
        )
            .withDark(false)
            .withContent(dialogMessage)
            .withContentTextSize(15)
            .withTitleAlignment(BaseDialog.Alignment.LEFT)
            .create()

        settingsDialog.apply {
            // Back press cancels the dialog, a tap outside does not.
            setCancelable(true)
            setCanceledOnTouchOutside(false)
            setListener(object : CustomDialog.ButtonListener {
                override fun onConfirm() {
                    // Open the app details settings page if no listener handles the button.
                    if (dialogEventListener != null) {
                        dialogEventListener.onConfirmed()
                    } else openAppDetailsSettings(activity)

                    // Dismiss parent activity
                    if (finishActivity) {
                        activity.finish()
                    }
                }

                override fun onCancel() {
                    dialogEventListener?.onCancelled()
                }
            })
            // Back-press cancellation reaches the listener as onDismissed, not onCancelled.
            setOnCancelListener { dialog: DialogInterface? ->
                onSettingsDialogCancelled(
                    dialogEventListener, finishActivity, activity, dialog
                )
            }

            // Show dialog
            show()
        }
    }

    fun showDefaultRationaleDialog(
        activity: Activity,
        dialogMessageResId: Int,
        finishActivity: Boolean
    ) {
        showSettingsDialog(activity, dialogMessageResId, finishActivity, null)
    }

    fun openAppDetailsSettings(activity: Activity) {
        // Suspend settings
        DevicePolicyController.setApplicationEnabledForSomeDelay(
            "com.android.settings", 30
        )
        // Opens this app's own details page in system settings.
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        myAppSettings.setData(uri)
        try {
            // The result comes back to the activity under request code 2001. A missing settings
            // screen is logged, not thrown.
            activity.startActivityForResult(myAppSettings, 2001)
        } catch (e: Exception) {
            AppLogger.logError(e, "Unable to open MLP app details screen")
        }
    }

    private fun onSettingsDialogCancelled(
        closeListener: PermissionDialogListener?,
        finishActivity: Boolean, activity: Activity,
        dialog: DialogInterface?
    ) {
        closeListener?.onDismissed()
        if (finishActivity) {
            activity.finish()
        }
    }

    /**
     * Handles the response from a permission request.
     *
     * This method records whether the fine location permission has been denied permanently:
     * a granted response clears the flag, a denied response stores whether the denial
     * is permanent.
     *
     * @param multiplePermissionsResponse The result of the permission request.
     */
    fun handlePermissionResponse(multiplePermissionsResponse: MultiplePermissionsResponse) {
        if (multiplePermissionsResponse.deniedResponses.isNotEmpty()) { //If permission denied response
            multiplePermissionsResponse.deniedResponses.forEach {
                if (android.Manifest.permission.ACCESS_FINE_LOCATION == it.permission) { //If fine location denied

                    val isDeniedPermanently = (it as PermissionDeniedResponse).isPermanentlyDenied
                    if (isDeniedPermanently) {
                        SecurePreferences.setLocationPermissionDeniedPermanently(true)
                    } else {
                        SecurePreferences.setLocationPermissionDeniedPermanently(false)
                    }
                }
            }
        } else { //If permission granted response
            if (multiplePermissionsResponse.grantedResponses.isNotEmpty()) { //If permission granted response
                multiplePermissionsResponse.grantedResponses.forEach {
                    // clear the permission denied permanently flag
                    if (android.Manifest.permission.ACCESS_FINE_LOCATION == it.permission) {
                        SecurePreferences.setLocationPermissionDeniedPermanently(false)
                    }
                }
            }
        }
    }

    /**
     * Below Android 12 exact alarms need no grant, so the method returns true there without
     * checking.
     */
    fun canScheduleExactAlarms(): Boolean {
        var canScheduleExactAlarms: Boolean = false
        if (SdkVersions.isSOrLater()) {
            val alarmManager = Nuovo.INSTANCE.context()
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
            canScheduleExactAlarms = alarmManager.canScheduleExactAlarms()
            if (!canScheduleExactAlarms) {
                AppLogger.logInfo("Can not schedule exact alarms, as the permissions SCHEDULE_EXACT_ALARM is not granted")
                return false
            }
        }
        AppLogger.logInfo("Schedule exact alarms, as the permissions SCHEDULE_EXACT_ALARM is granted")
        return true
    }

    interface SettingsOpener {
        fun openSettings()
    }

    /**
     * Only onConfirmed must be implemented; the other two default to doing nothing.
     */
    abstract class PermissionDialogListener {
        /**
         * Called when positive button is clicked.
         */
        abstract fun onConfirmed()

        /**
         * Called when negative button is clicked.
         */
        open fun onCancelled() {}

        /**
         * Called when the dialog is cancelled.
         */
        open fun onDismissed() {}
    }

    private fun onRationaleDialogCancelled(
        dialogEventListener: PermissionDialogListener,
        finishActivity: Boolean, activity: Activity, dialog: DialogInterface?
    ) {
        dialogEventListener.onDismissed()
        if (finishActivity) {
            activity.finish()
        }
    }

    fun showRationaleDialog(
        activity: Activity,
        dialogMessageResId: Int,
        finishActivity: Boolean,
        dialogEventListener: PermissionDialogListener
    ) {
        // A finishing activity gets no dialog and no listener callback.
        if (activity.isFinishing) {
            return
        }

        val dialogText = activity.getString(dialogMessageResId)
        val rationaleDialog = CustomDialog.Builder(
            activity, R.string.txt_permission_required,
            R.string.ok
        )
            .withDark(false)
            .withContent(dialogText)
            .withContentTextSize(15)
            .withTitleAlignment(BaseDialog.Alignment.LEFT)
            .create()
        rationaleDialog.apply {
            setCancelable(true)
            // Back press cancels the dialog, a tap outside does not.
            setCanceledOnTouchOutside(false)

            setListener(object : CustomDialog.ButtonListener {
                override fun onConfirm() {
                    dialogEventListener.onConfirmed()
                }

                override fun onCancel() {
                    dialogEventListener.onCancelled()
                }
            })

            // Unlike the settings dialog, this dialog finishes the activity only on back-press
            // cancellation, never on confirm.
            setOnCancelListener { dialog: DialogInterface? ->
                onRationaleDialogCancelled(
                    dialogEventListener, finishActivity, activity, dialog
                )
            }

            show()
        }
    }

    fun showMessage(activity: Activity, messageResId: Int) {
        SnackbarHelper.showErrorResource(activity, messageResId)
    }

    /**
     * Displays a Snackbar message with an optional action button to open the app's settings.
     *
     * @param activity The current activity context to display the Snackbar.
     * @param messageResId The resource ID for the Snackbar message.
     * @param actionTextResId The resource ID for the action text, or 0 to use default settings text.
     * @param autoDismiss Whether the Snackbar is shown for a long period only, instead of indefinitely.
     * @param callback A callback to handle events such as dismissal or action taken.
     */
    fun showSnackbarWithSettingsAction(
        activity: Activity, messageResId: Int, actionTextResId: Int,
        autoDismiss: Boolean, callback: BaseTransientBottomBar.BaseCallback<*>?
    ) {
        var actionTextResId = actionTextResId
        // 0 is the sentinel for the default settings text.
        if (actionTextResId == 0) {
            actionTextResId = R.string.txt_settings
        }
        SnackbarHelper.showErrorWithAction(
            activity, messageResId, actionTextResId,
            if (autoDismiss) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE,
            (callback ?: object : BaseTransientBottomBar.BaseCallback<Snackbar>() {})
                    as BaseTransientBottomBar.BaseCallback<Snackbar>,
            object : SettingsOpener {
                override fun openSettings() {
                    openAppDetailsSettings(activity)
                }
            }
        )
    }

    fun showSnackbarWithCallback(
        activity: Activity, msgResId: Int, callback:
        BaseTransientBottomBar.BaseCallback<Snackbar>?
    ) {
        SnackbarHelper.showErrorWithCallback(
            activity, activity.getString(msgResId),
            callback ?: object : BaseTransientBottomBar.BaseCallback<Snackbar>() {}
        )
    }
}
