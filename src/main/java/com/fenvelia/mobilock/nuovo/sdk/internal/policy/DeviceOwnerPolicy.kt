/*
 * Implements a RestrictionProvider whose device controls go straight to the platform
 * DevicePolicyManager and mostly work only while this app is the device owner. The ApkInstaller
 * strategy is built at construction and serves install and uninstall, but the manager field stays
 * null until loadPolicyManagers() runs, so that call must come first. Setters either check
 * AdminHelper.isDeviceOwner() themselves or route user restrictions through setUserRestriction2,
 * which reports success only for a device owner. Several operations of the base contract throw
 * UnsupportedOperationException or return fixed values instead of acting.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.ApkInstaller
import com.fenvelia.mobilock.nuovo.sdk.internal.models.EnterpriseLicenseKey
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import java.io.IOException
import java.util.concurrent.TimeUnit
import rx.Single
import rx.schedulers.Schedulers

class DeviceOwnerPolicy(context: Context?) : RestrictionProvider(context) {
    /**
     * Built in the init block below from the SDK's own context, not from the constructor argument;
     * when it is null, install and uninstall calls skip the strategy step.
     */
    private val appManager: ApkInstaller.InstallStrategy?
    private var devicePolicyManager: DevicePolicyManager? = null

    companion object {
        /**
         * Besides naming the version, this string is what serialNumber2 returns and what
         * getBatteryLevel parses.
         */
        const val VERSION = "1.0"
        /**
         * PolicyProvider uses this as the map key for its device-owner entry, so both classes must
         * agree on it.
         */
        const val DEVICE_OWNER_KEY = "device_owner"

        /**
         * Drops this package's device-owner status only when it currently holds it. Any failure,
         * including a null manager from DeviceUtils, is swallowed, so the caller gets no signal of
         * whether the status was cleared.
         */
        fun clearDeviceOwnerApp() {
            if (AdminHelper.isDeviceOwner()) {
                try {
                    DeviceUtils.getDevicePolicyManager()!!.clearDeviceOwnerApp(Nuovo.instance().context().packageName)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Stricter than isSecure(): it also needs permission-grant support. DevicePolicyController
     * chooses the active provider by isSecure() and checks isEnabled only before granting
     * permissions through the platform provider.
     */
    override val isEnabled: Boolean
        get() = featureChecker.isPermissionGrantSupported() && AdminHelper.isDeviceOwner()

    override fun isSecure(): Boolean {
        return AdminHelper.isDeviceOwner()
    }

    /**
     * This provider does not accept license keys, so any call throws.
     */
    override fun setLicenseKey(licenseKey: EnterpriseLicenseKey?) {
        throw UnsupportedOperationException()
    }

    override fun setDelegate(provider: RestrictionProvider?) {

    }

    override fun setDeviceName(deviceName: String?) {

    }

    override val deviceId: String get() {
        return "DO"
    }

    override val serialNumber2: String
        get() = VERSION
    /**
     * Returns the hardware serial: Build.getSerial() from Oreo on, Build.SERIAL before. Any
     * exception, such as the SecurityException getSerial raises without phone-state permission,
     * yields "Unknown".
     */
    override val osVersion: String
        get() {
            return try {
                if (SdkVersions.isOreoOrLater()) {
                    Build.getSerial()
                } else Build.SERIAL
            } catch (e: Exception) {
                "Unknown"
            }
        }
    /**
     * Parses serialNumber2, which is VERSION, so the result is always 1.0 for this provider.
     */
    override fun getBatteryLevel(): Double =
        java.lang.Double.parseDouble(serialNumber2)
    /**
     * Always true. applyPolicy in DevicePolicyController requires isSecure() and isCharging()
     * before mirroring a setting to the platform provider, so this never blocks that mirror.
     */
    override fun isCharging(): Boolean =
        true
    /**
     * Both this and allowAdminRemoval return false without calling the manager, so the
     * ALLOW_ADMIN_TOGGLE policy has no effect through this provider.
     */
    override fun preventAdminRemoval(): Boolean =
        false

    /**
     * Looks up the stored download by its path and passes it to the install strategy, only as
     * device owner on API 23 or later. 1000 means the install call returned without an
     * IOException; -1 covers a non-owner, an older OS or an IOException. Exceptions of other types
     * are not caught here.
     */
    override fun installDownload(downloadPath: String?, download: NuovoDownload?): Int {
        val appDownload = NuovoDownload.findByDownloadPath(downloadPath)

        if (AdminHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AppLogger.log("Install app silently in restrictionDO fullSDK $downloadPath")
                if (appManager != null) {
                    appManager.install(appDownload, downloadPath)
                }
                return 1000
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

        }
        return -1
    }

    /**
     * Same flow as installDownload without the log line. DevicePolicyController calls this one and
     * treats only a result of 1000 as success.
     */
    override fun installFromDownload(downloadPath: String?, download: NuovoDownload?): Int {
        val appDownload = NuovoDownload.findByDownloadPath(downloadPath)
        if (AdminHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (appManager != null) {
                    appManager.install(appDownload, downloadPath)
                }
                return 1000
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

        }
        return -1
    }

    /**
     * The manager is taken from DeviceUtils rather than the devicePolicyManager field, so this
     * method does not depend on loadPolicyManagers() having run.
     */
    override fun uninstallApplication(packageName: String?): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The uninstall block is cleared first, because a package with uninstall blocked
                // cannot be removed. From API 23 on, 1000 is returned when the uninstall starts.
                DeviceUtils.getDevicePolicyManager()!!
                        .setUninstallBlocked(AdminHelper.getAdminComponent(), packageName, false)
                appManager?.uninstall(packageName)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return -1
            }

            return 1000
        }
        return -1
    }

    /**
     * Grants each dangerous permission of the package one by one through grantPermission. An empty
     * name is only logged.
     */
    override fun grantPermissions(packageName: String) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                AppLogger.log("grantPermissions called with empty packageName")
            } else if (featureChecker.isPermissionGrantSupported()) {
                if (AdminHelper.isDeviceOwner()) {
                    // A null list throws at the !! and ends in the log of the outer catch;
                    // failures of single grants are already caught inside grantPermission.
                    val dangerousPermissions = PermissionUtils.getDangerousPermissions(packageName)!!
                    if (!dangerousPermissions.isEmpty()) {
                        for (permissionInfo in dangerousPermissions) {
                            grantPermission(packageName, permissionInfo.name)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.log(
                    "Exception while auto-granting permission %s", e)
        }

    }

    /**
     * Grants one permission through setPermissionGrantState as device owner. A permission that
     * PermissionUtils.isLocationPermission reports is granted only once the stored
     * tos_location_consent_accepted flag is true; example: with the flag never stored, getBoolean
     * returns the default false, so the grant is skipped without any log. Empty names are logged
     * and skipped, and a missing grant feature returns at once.
     */
    override fun grantPermission(packageName: String, permissionName: String) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(permissionName)) {
            AppLogger.log("grantPermissions called with empty packageName or permissionName")
        } else {
            if (!featureChecker.isPermissionGrantSupported()) {
                return
            }

            if (AdminHelper.isDeviceOwner()) {
                val adminComponent = AdminHelper.getAdminComponent()

                try {
                    val isLocationPermission = PermissionUtils.isLocationPermission(permissionName)
                    val tosLocationConsentAccepted = SecurePreferences.getBoolean("tos_location_consent_accepted",
                            false)
                    if (!isLocationPermission || tosLocationConsentAccepted) {
                        // PERMISSION_GRANT_STATE_GRANTED also keeps the user from revoking the
                        // permission in settings while the policy holds.
                        devicePolicyManager!!.setPermissionGrantState(adminComponent, packageName, permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                    }
                } catch (e: Exception) {
                    AppLogger.logError(e, "Exception while granting permission $permissionName to $packageName")
                }

            }
        }
    }

    override fun setBrightness(value: Float) {
        throw UnsupportedOperationException()
    }

    /**
     * Replaces the package's whole managed-configuration bundle.
     * DevicePolicyController.applyUrlPolicy reads the current bundle first and passes back an
     * edited copy so other keys survive. Any Throwable, including a null manager before
     * loadPolicyManagers(), is only logged.
     */
    override fun onAppConfigChanged(packageName: String?, config: Bundle?) {
        try {
            devicePolicyManager!!.setApplicationRestrictions(AdminHelper.getAdminComponent(), packageName, config)
        } catch (t: Throwable) {
            AppLogger.log("Exception while applying app restrictions %s", t)
        }

    }

    /**
     * Any failure, including a call before loadPolicyManagers(), returns Bundle.EMPTY, which is
     * immutable, so callers that edit the result must copy it first, as applyUrlPolicy does.
     */
    override fun getAppRestrictions(packageName: String?): Bundle {
        try {
            return devicePolicyManager!!.getApplicationRestrictions(AdminHelper.getAdminComponent(), packageName)
        } catch (t: Throwable) {
        }

        return Bundle.EMPTY
    }

    /**
     * A null or empty message clears the device-owner lock screen text, but only when some text is
     * currently set, so no write happens when there is nothing to clear; any other message
     * replaces the text. Needs lock-screen support and device ownership, otherwise it returns
     * without action.
     */
    override fun setLockScreenMessage(message: String?) {
        if (!featureChecker.isLockScreenSupported()) {
            return
        }

        if (!AdminHelper.isDeviceOwner()) {
            return
        }

        try {
            if (TextUtils.isEmpty(message)) {
                if (!TextUtils.isEmpty(devicePolicyManager!!.deviceOwnerLockScreenInfo)) {
                    AppLogger.log("Clearing lock screen message - %s",
                            devicePolicyManager!!.deviceOwnerLockScreenInfo)
                    devicePolicyManager!!.setDeviceOwnerLockScreenInfo(AdminHelper.getAdminComponent(), "")
                }
            } else {
                devicePolicyManager!!.setDeviceOwnerLockScreenInfo(AdminHelper.getAdminComponent(),
                        message)
            }
        } catch (e: Exception) {
            AppLogger.logError(e, "Exception while setting lock screen message")
        }

    }

    /**
     * Calls the base setPackagesUninstallBlocked with false for the WebView packages that
     * DevicePolicyController lists; DevicePolicyController.refreshProviders is the caller in this
     * code.
     */
    override fun lockDevice() {
        setPackagesUninstallBlocked(false, DevicePolicyController.getWebViewPackages().toList())
    }

    override fun isScreenLocked(): Boolean {
        return false
    }

    /**
     * Must run before any method that dereferences devicePolicyManager with !!.
     * DevicePolicyController.initProviders calls it right after building each provider.
     */
    override fun loadPolicyManagers() {
        devicePolicyManager = adminHelper.getDevicePolicyManager()
    }

    override fun handleIntent(intent: Intent?) {
        throw UnsupportedOperationException()
    }

    /**
     * Writes USB_MASS_STORAGE_ENABLED as "1" or "0". The result is true even when the write
     * throws, so it does not report success.
     */
    override fun setUsbStorageAllowed(allowed: Boolean): Boolean {
        try {
            devicePolicyManager!!.setGlobalSetting(AdminHelper.getAdminComponent(), Settings.Global.USB_MASS_STORAGE_ENABLED,
                    if (allowed) "1" else "0")
        } catch (ex: Exception) {
        }
        return true
    }

    override fun isAdminEnabled(): Boolean {
        return isAdminActive
    }

    /**
     * The ?. call does nothing while the manager is null. applyPolicy in DevicePolicyController
     * calls this with true before every policy, and the result is always true.
     */
    override fun setBackupServiceEnabled(enabled: Boolean): Boolean {
        if (featureChecker.isBackupServiceSupported()) {
            devicePolicyManager?.setBackupServiceEnabled(AdminHelper.getAdminComponent(), enabled)
        }
        return true
    }

    /**
     * Acts only on Lollipop and later as device owner, passing enabled unchanged as the flag of
     * the base setUserRestriction for DISALLOW_ADD_USER.
     */
    override fun setAddUserAllowed(enabled: Boolean) {
        if (SdkVersions.isLollipopOrLater() && AdminHelper.isDeviceOwner()) {
            AppLogger.log("RestrictionProvider -> allow add user? $enabled")
            setUserRestriction(UserManager.DISALLOW_ADD_USER, enabled)
        }
    }

    /**
     * Disabling adds all four restrictions and enabling clears them; each is applied on its own,
     * and the results are not checked.
     */
    override fun setNavigationBarEnabled(enabled: Boolean) {
        setUserRestriction2(UserManager.DISALLOW_CREATE_WINDOWS, !enabled)
        setUserRestriction2(UserManager.DISALLOW_AIRPLANE_MODE, !enabled)
        setUserRestriction2(UserManager.DISALLOW_CONTENT_SUGGESTIONS, !enabled)
        setUserRestriction2(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS, !enabled)
    }

    override fun setFirmwareRecoveryAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun setNfcEnabled(enable: Boolean): Boolean {
        return setUserRestriction2(UserManager.DISALLOW_ADD_USER, !enable)
    }

    override fun setBackKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun setHomeKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun setRecentKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun setUsbMediaPlayerAllowed(enabled: Boolean): Boolean {
        return false
    }

    /**
     * Inverts the flag: allowed false adds DISALLOW_SAFE_BOOT, true clears it. The result follows
     * setUserRestriction2, true only for a device owner. setFactoryResetAllowed below applies
     * DISALLOW_FACTORY_RESET the same way.
     */
    override fun setSafeModeAllowed(enabled: Boolean): Boolean {
        return setUserRestriction2(UserManager.DISALLOW_SAFE_BOOT, !enabled)
    }

    override fun setFactoryResetAllowed(enabled: Boolean): Boolean {

        return setUserRestriction2(UserManager.DISALLOW_FACTORY_RESET, !enabled)
    }

    override fun setUsbDebuggingEnabled(enabled: Boolean): Boolean {
        // The debugging-features restriction is applied at once and the ADB global setting 5
        // seconds later. The subscription is not kept, so the delayed write cannot be cancelled,
        // and the true return neither waits for nor reflects either step.
        val disabled = !enabled
        setUserRestriction2(UserManager.DISALLOW_DEBUGGING_FEATURES, disabled)
        // ADB is switched after a delay on a background thread
        Single.just<Any?>(null)
                .delay(5, TimeUnit.SECONDS)
                .map<Any?> {
                    try {
                        // Failures of the delayed write, such as a null manager, are swallowed
                        // inside the map step.
                        devicePolicyManager!!.setGlobalSetting(
                                AdminHelper.getAdminComponent(), Settings.Global.ADB_ENABLED, if (enabled) "1" else "0")
                    } catch (ex: Exception) {
                    }
                    null
                }
                .subscribeOn(Schedulers.io())
                .subscribe()

        return true
    }

    override fun allowAdminRemoval(): Boolean =
        false

    /**
     * Adds the restriction when disallow is true and clears it otherwise, only for a device owner.
     * Returns true when the app is device owner after the call, false for a non-owner or when a
     * SecurityException is thrown. Only SecurityException is caught, so loadPolicyManagers() must
     * have run before this is reached.
     */
    private fun setUserRestriction2(restriction: String, disallow: Boolean): Boolean {
        var applied = false
        try {
            if (AdminHelper.isDeviceOwner()) {
                if (disallow) {
                    devicePolicyManager!!.addUserRestriction(AdminHelper.getAdminComponent(), restriction)
                } else {
                    devicePolicyManager!!.clearUserRestriction(AdminHelper.getAdminComponent(), restriction)
                }
            }
            applied = AdminHelper.isDeviceOwner()
        } catch (cre: SecurityException) {

        }

        return applied

    }

    /**
     * Uses Nuovo.instance().context() instead of the constructor's context, so the SDK must be
     * initialised before any instance is built.
     */
    init {
        appManager = ApkInstaller.create(Nuovo.instance().context())
    }
}
