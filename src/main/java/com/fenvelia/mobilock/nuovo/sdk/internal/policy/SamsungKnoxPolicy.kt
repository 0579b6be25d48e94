/*
 * Applies device, app, phone and kiosk restrictions through Samsung Knox EnterpriseDeviceManager
 * policy objects, and several methods hand the work to the superclass instead when it reports
 * device owner or an active admin. Knox license activation runs asynchronously: setLicenseKey
 * starts it on an IO thread, the status broadcast comes back through handleIntent, and
 * LicenseStatus.parse turns it into the "is_license_activated" preference. isCharging reads that
 * preference, and it gates permission granting, lock-screen text, date and time control, key
 * injection and Knox install or uninstall. loadPolicyManagers must run before the methods that use
 * the cached policy handles, and it also reads serialNumber2, which fills the inherited
 * sharedState and ratio with a numeric Knox version. The backward-compatible key stays in memory
 * from setLicenseKey until setDeviceName or a failed activation clears it, and isScreenLocked
 * reports whether it is still held.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import androidx.core.util.Preconditions
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.EnterpriseLicenseKey
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.ELMSyncActivationStatus
import com.samsung.android.knox.AppIdentity
import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.application.ApplicationPolicy
import com.samsung.android.knox.kiosk.KioskMode
import com.samsung.android.knox.license.EnterpriseLicenseManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import com.samsung.android.knox.multiuser.MultiUserManager
import com.samsung.android.knox.restriction.RestrictionPolicy
import app.result.KnoxActivationErrorEvent
import rx.Single
import rx.schedulers.Schedulers

/**
 * Knox-backed restriction provider. The policy handles are null until loadPolicyManagers runs with an
 * EnterpriseDeviceManager available. Until then, calls guarded by checkInitialized throw, and
 * calls using `!!` fail or are caught, depending on the method.
 */
class SamsungKnoxPolicy(context: Context) : RestrictionProvider(context) {
    /**
     * Cached Knox policy handles, set together by loadPolicyManagers from one
     * EnterpriseDeviceManager; they stay null if that manager could not be obtained.
     */
    private var restrictionPolicy: RestrictionPolicy? = null
    private var applicationPolicy: ApplicationPolicy? = null
    private var kioskMode: KioskMode? = null
    private var multiUserManager: MultiUserManager? = null
    /**
     * Held from activateKnoxLicense until setDeviceName or a failed license broadcast resets it to
     * empty; its emptiness is what isScreenLocked reports.
     */
    private var backwardCompatibleKey: String? = ""
    /**
     * Single-key lists handed to applyHardwareKeys so one kiosk call can toggle the home, back or
     * app-switch key.
     */
    private val homeKeys = HomeKeyList()
    private val backKeys = BackKeyList()
    private val appSwitchKeys = AppSwitchKeyList()
    /**
     * Compared against ratio in grantPermission. With the osVersionName table, this means API level 19
     * or higher, apart from the "3.3" fallback.
     */
    private val minVersion = 2.6

    /**
     * A list pre-filled with KEYCODE_HOME on construction.
     */
    class HomeKeyList : ArrayList<Int>() {
        init {
            add(KeyEvent.KEYCODE_HOME)
        }
    }

    /**
     * A list pre-filled with KEYCODE_BACK on construction.
     */
    class BackKeyList : ArrayList<Int>() {
        init {
            add(KeyEvent.KEYCODE_BACK)
        }
    }

    /**
     * A list pre-filled with KEYCODE_APP_SWITCH on construction.
     */
    class AppSwitchKeyList : ArrayList<Int>() {
        init {
            add(KeyEvent.KEYCODE_APP_SWITCH)
        }
    }
    /**
     * Fixed identifier returned for every device handled by this provider.
     */
    override val deviceId: String
        get() = "KNOX"
    /**
     * Reports KNOX_SUPPORTED whenever isSecure passes, so devices without an
     * EnterpriseDeviceManager or below API level 6 get the superclass's mode.
     */
    override fun getEnrollmentMode(): EnrollmentMode {
            if (isSecure()) {
                return EnrollmentMode.KNOX_SUPPORTED
            }
            return super.getEnrollmentMode()
    }
    /**
     * Fetched fresh on each read rather than cached, and any Throwable (Errors as well as
     * Exceptions) is logged and turned into null, so callers only need a null check.
     */
    private val enterpriseManager: EnterpriseDeviceManager?
        get() {
            val enterpriseDeviceManager: EnterpriseDeviceManager?
            try {
                enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context)
            } catch (t: Throwable) {
                AppLogger.logger.error(t,"getEnterpriseDeviceManager")
                return null
            }
            return enterpriseDeviceManager
        }

    /**
     * Reads the static Knox API level on every access; the -1 substitution below also requires the
     * license preference to be true, so an unlicensed device keeps -1 and fails every ">= 15" or
     * ">= 6" test.
     */
    private val apiLevel: Int
        get() {
            var apiLevel = EnterpriseDeviceManager.getAPILevel()

            // Some devices report -1 although the license is active; assume level 15 then
            if (SdkVersions.isPieOrLater() && apiLevel == -1 && isCharging()) {
                apiLevel = 15
            }
            return apiLevel
        }
    /**
     * Parses the inherited sharedState, which serialNumber2 fills with a version string such as
     * "2.6"; "UNKNOWN" or any unparsable text yields 0.0.
     */
    override fun getBatteryLevel(): Double {
            if (sharedState != "UNKNOWN") {
                try {
                    return java.lang.Double.parseDouble(sharedState)
                } catch (ignored: NumberFormatException) {

                }

            }
            return 0.0
    }

    /**
     * Device owners go through the superclass; otherwise Knox API level 15 or higher is required
     * before the launcher is set.
     */
    override fun setPreferredLauncher(name: ComponentName?): Boolean {
        if (name == null) {
            AppLogger.logger.warn("Setting default Launcher : component is null")
            return false
        }
        if (super.isDeviceOwner()){
            return super.setPreferredLauncher(name)
        }
        if (apiLevel < 15) {
            AppLogger.logger.warn("knox API not supported to set preferred launcher")
            return false
        }

        try {
            AppLogger.logger.warn("Setting default Launcher using knox API")
            // The component's class is loaded by name to enable it first; a class this app cannot
            // load throws, is caught below, and the method returns false.
            DeviceUtils.setComponentEnabled(context!!, true, Class.forName(name.className))
            val filter = ApplicationPolicy.LAUNCHER_TASK
            return EnterpriseDeviceManager.getInstance(context).applicationPolicy.setDefaultApplication(filter, name)
        } catch (e: Exception) {
            AppLogger.logger.warn("Exception while set SF as default launcher : %s", e)
        }

        return false
    }

    /**
     * Same gating as setPreferredLauncher: superclass for device owners, otherwise Knox level 15
     * or higher, and any exception ends in false.
     */
    override fun removePreferredLauncher(name: ComponentName?): Boolean {
        if (name == null) {
            AppLogger.logger.warn("Can't clear default Launcher : component is null")
            return false
        }
        if (super.isDeviceOwner()){
            return super.removePreferredLauncher(name)
        }
        if (apiLevel < 15) {
            AppLogger.logger.warn("knox API not supported to remove launcher")
            return false
        }

        try {
            AppLogger.logger.warn("Removing Preferred Launcher using knox API")
            val filter = ApplicationPolicy.LAUNCHER_TASK
            return EnterpriseDeviceManager.getInstance(context).applicationPolicy.removeDefaultApplication(filter, name)
        } catch (e: Exception) {
            AppLogger.logger.warn("Exception while remove preferred launcher : %s", e)
        }

        return false
    }

    override fun setBrightness(i: Float) {

    }

    override fun setDelegate(provider: RestrictionProvider?) {

    }

    /**
     * True only while a backward-compatible key is stored, which starts as an empty string and so
     * reads false until activateKnoxLicense sets a non-empty key.
     */
    override fun isScreenLocked(): Boolean =
        !TextUtils.isEmpty(backwardCompatibleKey)

    /**
     * && binds tighter than ||, so this is true when both the admin is active and the license
     * preference is set, or when the superclass already says true.
     */
    override fun isDeviceOwnerOnMarshmallow(): Boolean {
        return AdminHelper.isAdminActive() && isCharging() || super.isDeviceOwnerOnMarshmallow()

    }

    /**
     * Beyond a real device owner, isEnforcing together with Knox level 15 or higher also counts as
     * device owner here.
     */
    override fun isDeviceOwner(): Boolean {
        return super.isDeviceOwner() || isEnforcing() && apiLevel >= 15
    }

    /**
     * Returns false when the manager is missing, when the API level is below 6, or when anything
     * throws; otherwise the answer is whether the OS is Jelly Bean MR1 or later.
     */
    override fun isSecure(): Boolean {
            var canBeSecure = false

            try {
                if (enterpriseManager == null) {
                    AppLogger.logger.warn("Samsung EDM not supported")
                    return false
                }

                if (apiLevel < 6) return false
                canBeSecure = SdkVersions.isJellyBeanMr1OrLater()
            } catch (t: Throwable) {
            }

            return canBeSecure
    }

    /**
     * Reads only the stored license activation flag, which handleLicenseIntent writes from the
     * license broadcast.
     */
    override fun isCharging(): Boolean =
        SecurePreferences.getBoolean("is_license_activated")

    /**
     * checkArgument throws IllegalArgumentException on the caller's thread if the admin is
     * inactive; activation itself then runs on an RxJava IO thread and the call returns at once.
     */
    override fun setLicenseKey(key: EnterpriseLicenseKey?) {
        Preconditions.checkArgument(AdminHelper.isAdminActive(), "Not device admin anymore or never was")

        Single.fromCallable {
            activateKnoxLicense(key)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * The backward-compatible key is stored before the Knox key is checked, so it is kept even
     * when an empty Knox key triggers the sticky error event instead of activation.
     */
    private fun activateKnoxLicense(key: EnterpriseLicenseKey?) {
        backwardCompatibleKey = key?.knoxBackwardCompatibleLicenseKey
        val knoxLicense = key?.knoxLicenseKey
        if (TextUtils.isEmpty(knoxLicense)) {
            AppLogger.logger.warn("Found empty knox key, Firing knox activation error event")
            Nuovo.instance().bus().postSticky(KnoxActivationErrorEvent())
        } else {
            AppLogger.logger.warn("knox : Going to activate knox license key")
            // The outcome is not returned here; it arrives later as a license status broadcast
            // handled by handleIntent.
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(knoxLicense)
        }
    }
    /**
     * Reads the device serial number from the Knox device inventory; a null manager makes the !!
     * throw, which is caught and leaves "unknown".
     */
    override val osVersion: String get() {
        var serialNumber = "unknown"
        try {
            val edm = enterpriseManager
            serialNumber = edm!!.deviceInventory.serialNumber
        } catch (e: Exception) {
            AppLogger.logger.error(e,"Samsung Serial number error")
        }

        return serialNumber
    }

    /**
     * Reading this has side effects: it writes sharedState and ratio in the superclass. With API
     * level 19, sharedState becomes "2.6", ratio becomes 2.6 and "2.6" is returned; with no
     * manager, sharedState is "UNKNOWN", ratio is left as it was and "UNKNOWN" is returned.
     */
    override val serialNumber2: String?
        get() {
            var version = "UNKNOWN"
            try {
                val enterpriseDeviceManager = enterpriseManager
                if (enterpriseDeviceManager != null) {
                    sharedState = osVersionName(apiLevel)
                    ratio = getBatteryLevel()
                    // The string round-trips through Double, so a name like "1.0" comes back as
                    // "1.0" and "2.41" as "2.41".
                    sharedState = getBatteryLevel().toString()
                }else {
                        sharedState = "UNKNOWN"
                    }
                version = sharedState
            } catch (t: Throwable) {
            }

            return version
        }

    /**
     * Maps Knox API levels 6 to 27 to a version string; every other level, including -1 from an
     * unlicensed device, falls back to "3.3".
     */
    private fun osVersionName(apiLevel: Int): String {
        var version = "3.3"
        when (apiLevel) {
            6 -> version = "1.0"
            7 -> version = "1.01"
            8 -> version = "1.02"
            9 -> version = "1.1"
            10 -> version = "1.2"
            11 -> version = "2.0"
            12 -> version = "2.1"
            13 -> version = "2.2"
            14 -> version = "2.3"
            15 -> version = "2.4"
            16 -> version = "2.41"
            17 -> version = "2.5"
            18 -> version = "2.51"
            19 -> version = "2.6"
            20 -> version = "2.7"
            21 -> version = "2.71"
            22 -> version = "2.8"
            23 -> version = "2.9"
            24 -> version = "3.0"
            25 -> version = "3.1"
            26 -> version = "3.2"
            27 -> version = "3.21"
        }
        return version
    }

    /**
     * Called first by methods that then dereference the policy handles with !!, so an
     * uninitialized provider fails here rather than midway; these failures are not caught by the
     * callers.
     */
    private fun checkInitialized() {
        // Each check throws NullPointerException if loadPolicyManagers has not populated the handle.
        Preconditions.checkNotNull(restrictionPolicy)
        Preconditions.checkNotNull(applicationPolicy)
        Preconditions.checkNotNull(kioskMode)
    }

    /**
     * Success means Knox returned a non-null, non-empty list; a null or empty result counts as
     * failure.
     */
    private fun applyHardwareKeys(keys: ArrayList<Int>, enabled: Boolean): Boolean {
        checkInitialized()
        val result = kioskMode!!.allowHardwareKeys(keys, enabled)
        return result != null && result.size > 0
    }

    /**
     * The precondition check sits outside the try, so missing handles throw to the caller, while
     * failures of the Knox call itself are logged and return false.
     */
    override fun setSafeModeAllowed(enabled: Boolean): Boolean {
        checkInitialized()

        var safeModeAllowed = false
        try {
            safeModeAllowed = restrictionPolicy!!.allowSafeMode(enabled)
            if (safeModeAllowed) {
                AppLogger.logger.warn("allowSafeMode call success with enabled = %s", enabled)
            } else {
                AppLogger.logger.warn("allowSafeMode call failed with enabled = %s", enabled)
            }
        } catch (e: Exception) {
            AppLogger.logger.error(e,"Exception while calling API allowSafeMode")
        }
        return safeModeAllowed
    }

    /**
     * Throws before loadPolicyManagers; otherwise returns Knox's own result.
     */
    override fun setUsbMediaPlayerAllowed(isMode: Boolean): Boolean {
        checkInitialized()

        return restrictionPolicy!!.setUsbMediaPlayerAvailability(isMode)
    }

    override fun setHomeKeyAllowed(enabled: Boolean): Boolean {
        return applyHardwareKeys(homeKeys, enabled)
    }

    override fun setBackKeyAllowed(enabled: Boolean): Boolean {
        return applyHardwareKeys(backKeys, enabled)
    }

    override fun setRecentKeyAllowed(enabled: Boolean): Boolean {
        return applyHardwareKeys(appSwitchKeys, enabled)
    }

    /**
     * All Throwables are swallowed, including the NullPointerException from kioskMode before
     * initialization, so the caller gets no signal of failure.
     */
    override fun setNavigationBarEnabled(enabled: Boolean) {
        try {
            kioskMode!!.allowEdgeScreen(31, enabled)
        } catch (ignored: Throwable) {
        }

    }

    /**
     * Any exception, including a null restrictionPolicy, is reported as false.
     */
    override fun setStatusBarExpansion(enabled: Boolean): Boolean {
        return try {
            restrictionPolicy!!.allowStatusBarExpansion(enabled)
        } catch (ignored: Exception) {
            false
        }

    }

    /**
     * Marks the admin as non-removable through Knox; a missing manager or a thrown exception both
     * give false.
     */
    override fun preventAdminRemoval(): Boolean {
            val enterpriseDeviceManager = enterpriseManager
            if (enterpriseDeviceManager != null) {
                try {
                    return enterpriseDeviceManager.setAdminRemovable(false)
                } catch (e: Exception) {
                    AppLogger.logger.error(e,"exp")
                }

            }
            return false
    }

    /**
     * Throws before loadPolicyManagers; otherwise returns Knox's result.
     */
    override fun setUsbDebuggingEnabled(enabled: Boolean): Boolean {
        checkInitialized()
        val restrictionPolicy = restrictionPolicy!!
        return restrictionPolicy.setUsbDebuggingEnabled(enabled)
    }

    override fun setFirmwareRecoveryAllowed(enabled: Boolean): Boolean {
        checkInitialized()

        return restrictionPolicy!!.allowFirmwareRecovery(enabled)
    }

    /**
     * The inverse of preventAdminRemoval, with the same false result on a missing manager or an
     * exception.
     */
    override fun allowAdminRemoval(): Boolean {
            val enterpriseDeviceManager = enterpriseManager
            if (enterpriseDeviceManager != null) {
                try {
                    return enterpriseDeviceManager.setAdminRemovable(true)
                } catch (e: Exception) {
                    AppLogger.logger.error(e,"exp")
                }

            }
            return false
    }

    /**
     * With an active admin the superclass handles it; otherwise both incoming and outgoing SMS are
     * set through the Knox phone policy, each result is logged on its own, and the final allowed
     * state of both is logged afterwards.
     */
    override fun setSmsAllowed(enabled: Boolean) {
        if (isAdminActive) {
            super.setSmsAllowed(enabled)
        } else {
            try {
                val knoxEDM = EnterpriseDeviceManager.getInstance(context)
                val phoneRestrictionPolicy = knoxEDM.phoneRestrictionPolicy

                if (!enabled) {
                    if (phoneRestrictionPolicy.allowOutgoingSms(false)) {
                        AppLogger.logger.warn("block OutgoingSms success")
                    } else {
                        AppLogger.logger.warn("block OutgoingSms failed")
                    }

                    if (phoneRestrictionPolicy.allowIncomingSms(false)) {
                        AppLogger.logger.warn("block incoming sms success")
                    } else {
                        AppLogger.logger.warn("block incoming sms failed")
                    }
                } else {
                    if (phoneRestrictionPolicy.allowOutgoingSms(true)) {
                        AppLogger.logger.warn("allowOutgoingSms success")
                    } else {
                        AppLogger.logger.warn("allowOutgoingSms failed")
                    }

                    if (phoneRestrictionPolicy.allowIncomingSms(true)) {
                        AppLogger.logger.warn("allowIncomingSms success")
                    } else {
                        AppLogger.logger.warn("allowIncomingSms failed")
                    }
                }

                AppLogger.logger.warn("isAllowedOutgoingSMS =%s isAllowedIcommingSMS =%s",
                        phoneRestrictionPolicy.isOutgoingSmsAllowed, phoneRestrictionPolicy.isIncomingSmsAllowed)
            } catch (e: Exception) {
                AppLogger.logger.error(e,"exception while disable incoming/outgoing SMS using knox API")
            }

        }
    }

    /**
     * With an active admin the superclass handles it; otherwise blocking sets the pattern ".*" so
     * that every dialed number matches the restriction, and allowing removes the restriction
     * entirely.
     */
    override fun setOutgoingCallsAllowed(enabled: Boolean) {
        if (isAdminActive) {
            super.setOutgoingCallsAllowed(enabled)
        } else {
            try {
                val phoneRestrictionPolicy = EnterpriseDeviceManager.getInstance(context).phoneRestrictionPolicy
                if (!enabled) {
                    if (phoneRestrictionPolicy.setOutgoingCallRestriction(".*")) {
                        AppLogger.logger.warn("Block outgoing call successful")
                    } else {
                        AppLogger.logger.warn("Block outgoing call failed")
                    }
                } else if (phoneRestrictionPolicy.removeOutgoingCallRestriction()) {
                    AppLogger.logger.warn("Allow outgoing call successful")
                } else {
                    AppLogger.logger.warn("allow outgoing call failed")
                }
            } catch (e: Exception) {
                AppLogger.logger.error(e,"exception while disable outgoing calls using knox API")
            }
        }
    }

    /**
     * Throws before loadPolicyManagers; otherwise returns Knox's result for USB host storage.
     */
    override fun setUsbStorageAllowed(allowed: Boolean): Boolean {
        checkInitialized()
        return restrictionPolicy!!.allowUsbHostStorage(allowed)
    }

    override fun setAddUserAllowed(enable: Boolean) {
        // Does nothing until loadPolicyManagers has set multiUserManager.
        multiUserManager?.allowMultipleUsers(enable)
    }

    /**
     * Throws before loadPolicyManagers; otherwise returns Knox's result.
     */
    override fun setFactoryResetAllowed(enabled: Boolean): Boolean {
        checkInitialized()
        return restrictionPolicy!!.allowFactoryReset(enabled)
    }

    /**
     * Mirrors isEnforcing directly.
     */
    override fun isAdminEnabled(): Boolean {
        return isEnforcing()
    }

    /**
     * A null permission list throws on the !! and is caught and logged, so nothing is granted;
     * each listed permission then passes through grantPermission's own checks one at a time.
     */
    override fun grantPermissions(packageName: String) {
        try {
            val mAppHelper = PermissionUtils
            val permissions = mAppHelper.getDangerousPermissions(packageName)
            AppLogger.logger.warn("grantPermissions( %s ) called :: no. of permissions = %d ", packageName, permissions!!.size)
            if (!permissions.isEmpty()) {
                for (permission in permissions) {
                    val name = permission.name
                    grantPermission(packageName, name)
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.warn("Exception while auto-granting permission %s", e)
        }

    }

    /**
     * Location permissions are skipped until the user has accepted the location consent. Knox is
     * used when isEnabled and the license flag are both true; otherwise a device owner on a device
     * that supports permission grants uses DevicePolicyManager directly.
     */
    override fun grantPermission(packageName: String, permissionName: String) {
        if (PermissionUtils.isLocationPermission(permissionName) && !SecurePreferences.getBoolean("tos_location_consent_accepted", false)) {
            return
        }
        if (isEnabled && isCharging()) {
            // ratio is filled by serialNumber2, which loadPolicyManagers calls after fetching the policies.
            if (ratio < minVersion) {
                return
            }

            val enterpriseDeviceManager = enterpriseManager
            if (enterpriseDeviceManager == null) {
                AppLogger.logger.warn("grantPermission():: EnterpriseDeviceManager is NULL :(")
                return
            }
            val appPolicy = enterpriseDeviceManager.applicationPolicy
            val appIdentity = AppIdentity(packageName, null)
            val permissions = ArrayList<String>()
            permissions.add(permissionName)
            try {
                // The permission is sent as a single-element list with state 1; a failure is
                // logged and not retried.
                appPolicy.applyRuntimePermissions(appIdentity, permissions, 1)
            } catch (e: Exception) {
                AppLogger.logger.error("Ex : " + e.message)
            }

        } else if (featureChecker.isPermissionGrantSupported()) {
            if (AdminHelper.isDeviceOwner()) {
                try {
                    val componentName = AdminHelper.getAdminComponent()
                    adminHelper.getDevicePolicyManager()!!.setPermissionGrantState(componentName, packageName, permissionName,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                } catch (e: Exception) {

                    AppLogger.logger.error("Ex : " + e.message)
                }

            }
        }
    }

    /**
     * Only with an active admin; the permission setup then runs on an RxJava IO thread.
     */
    override fun lockDevice() {
        if (AdminHelper.isAdminActive()) {
            Single.fromCallable {
                setupPermissions()
            }.subscribeOn(Schedulers.io()).subscribe()
        }
    }

    /**
     * True when the admin is active and the license flag is set, or when the app is device owner
     * on its own.
     */
    override val isEnabled: Boolean
        get() {
            AppLogger.logger.debug("CanGrantPermission = " + isCharging())
            return AdminHelper.isAdminActive() && isCharging() || AdminHelper.isDeviceOwner()
        }

    /**
     * Grants this app's own dangerous permissions, then re-enables uninstallation for the WebView
     * packages listed by DevicePolicyController.
     */
    private fun setupPermissions() {
        grantPermissions(context!!.packageName)
        setPackagesUninstallBlocked(false, DevicePolicyController.getWebViewPackages().toList())
    }

    /**
     * Processing happens on an RxJava IO thread, so the license flag is not updated by the time
     * this returns.
     */
    override fun handleIntent(intent: Intent?) {
        Single.fromCallable {
            handleLicenseIntent(intent)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * A null intent or null action is ignored; any other action is parsed, and one that is not a
     * Knox license action yields a null status and is handled as a failure.
     */
    private fun handleLicenseIntent(intent: Intent?) {
        if (intent == null) {
            AppLogger.logger.warn("License activation intent is not available")
            return
        }

        if (intent.action == null) {
            AppLogger.logger.warn("License activation intent action is not available")
            return
        }

        val licenseStatus = LicenseStatus.parse(intent)

        if (licenseStatus.isSuccess) {
            SecurePreferences.putValue("is_license_activated", true)
            // After success, the app's own permissions are granted at once, provided isEnabled now
            // holds.
            if (isEnabled) {
                grantPermissions(context!!.packageName)
            }
        } else {
            // On failure the backward-compatible key is dropped, so setDeviceName will not
            // activate it and isScreenLocked turns false.
            backwardCompatibleKey = ""
            SecurePreferences.putValue("is_license_activated", false)
        }

        // Called for both outcomes, after the preference has been written.
        ELMSyncActivationStatus.notifyActivation()
    }

    /**
     * The manager lookup is outside the try, and only SecurityException is caught; when one is
     * thrown, the packages later in the list are left unchanged.
     */
    override fun setPackagesUninstallBlocked(isUninstallBlocked: Boolean, packageList: List<String>) {
        val applicationPolicy = EnterpriseDeviceManager.getInstance(context).applicationPolicy

        try {
            for (pkgName in packageList) {
                if (isUninstallBlocked) {
                    applicationPolicy.setApplicationUninstallationDisabled(pkgName)
                } else {
                    applicationPolicy.setApplicationUninstallationEnabled(pkgName)
                }
            }
        } catch (e: SecurityException) {
            AppLogger.logger.warn("Exception while handle block unistall packages : %s", e)
        }

    }

    override fun setBackupServiceEnabled(enable: Boolean): Boolean? {
        // Returns null until loadPolicyManagers has set restrictionPolicy.
        return restrictionPolicy?.setBackup(enable)
    }

    /**
     * The flag is inverted for Knox, which takes the camera state as enabled; passing true turns
     * the camera off.
     */
    override fun setCameraDisabled(bDisable: Boolean) {
        try {
            AppLogger.logger.warn("Set camera disable %s", bDisable)
            restrictionPolicy!!.setCameraState(!bDisable)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Without an active admin, packageName is not used: suspending turns off settings changes for
     * the whole device, and unsuspending allows them again.
     */
    override fun setPackageSuspended(packageName: String?, suspended: Boolean) {
        if (isAdminActive) {
            super.setPackageSuspended(packageName, suspended)
        } else {
            try {
                restrictionPolicy!!.allowSettingsChanges(!suspended)
            } catch (e: Exception) {
                AppLogger.logger.warn("Exception while enable/disable setting package %s", e)
            }
        }
    }

    /**
     * Without an active admin, the system Settings package is routed to setPackageSuspended, which
     * on this same path toggles device-wide settings changes; other packages are disabled or
     * enabled through the Knox application policy.
     */
    override fun setApplicationHidden(token: String?, hidden: Boolean) {
        if (isAdminActive) {
            super.setApplicationHidden(token, hidden)
        } else {
            try {
                if ("com.android.settings".equals(token, ignoreCase = true)) {
                    setPackageSuspended(token, hidden)
                    return
                }
                if (hidden) {
                    applicationPolicy!!.setDisableApplication(token)
                } else {
                    applicationPolicy!!.setEnableApplication(token)
                }
            } catch (e: Exception) {
                AppLogger.logger.warn("Exception while enable/disable app %s", e)
            }

        }
    }

    /**
     * Needs the license flag. A non-empty text replaces the lock-screen string; a null or empty
     * text clears it, and only when a string is currently set.
     */
    override fun setLockScreenMessage(text: String?) {
        try {
            if (isCharging()) {
                val knoxEDM = EnterpriseDeviceManager.getInstance(Nuovo.instance().context())
                val lockScreenOverlay = knoxEDM.lockscreenOverlay
                if (!TextUtils.isEmpty(text)) {
                    lockScreenOverlay.changeLockScreenString(text)
                } else {
                    if (lockScreenOverlay.getCurrentLockScreenString() != null) {
                        AppLogger.logger.warn("Clearing lock screen message - %s", lockScreenOverlay.getCurrentLockScreenString())
                        lockScreenOverlay.changeLockScreenString(null)
                    }
                }
            } else {
                AppLogger.logger.warn("license not activated for setLockScreenMessage")
            }
        } catch (e: Exception) {
            AppLogger.logger.error(e,"Exception while setting lock screen message")
        }

    }

    /**
     * Always reports false without calling Knox.
     */
    override fun setNfcEnabled(enable: Boolean): Boolean {
        return false
    }

    /**
     * Only the exact value "success" triggers activation of a stored legacy key; the key is
     * cleared in every case, so each stored key is activated at most once.
     */
    override fun setDeviceName(deviceName: String?) {
        if (deviceName == "success") {
            if (!TextUtils.isEmpty(backwardCompatibleKey)) {
                AppLogger.logger.warn("knox : Going to activate backward compatible license key")
                EnterpriseLicenseManager.getInstance(context).activateLicense(backwardCompatibleKey)
            }
        }
        backwardCompatibleKey = ""
    }

    /**
     * Maps true to installation mode 1 and false to mode 0; any exception, including a null
     * handle, returns false.
     */
    override fun setAppInstallAllowed(isAllowed: Boolean): Boolean {
        try {
            AppLogger.logger.warn("Allow app installation %s", isAllowed)
            return applicationPolicy!!.setApplicationInstallationMode(if (isAllowed) 1 else 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Maps true to uninstallation mode 1 and false to mode 0; exceptions return false.
     */
    override fun setAppUninstallAllowed(isAllowed: Boolean): Boolean {
        try {
            AppLogger.logger.warn("Allow app uninstallation %s", isAllowed)
            return applicationPolicy!!.setApplicationUninstallationMode(if (isAllowed) 1 else 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Any Throwable, including a null applicationPolicy, yields an empty Bundle.
     */
    override fun getAppRestrictions(packageName: String?): Bundle {
        return try {
            applicationPolicy!!.getApplicationRestrictions(AdminHelper.getAdminComponent(), packageName)
        } catch (t: Throwable) {
            Bundle.EMPTY
        }
    }

    /**
     * Failures, including a null applicationPolicy, are only logged.
     */
    override fun onAppConfigChanged(packageName: String?, bundle: Bundle?) {
        try {
            applicationPolicy!!.setApplicationRestrictions(AdminHelper.getAdminComponent(), packageName, bundle)
        } catch (t: Throwable) {
            AppLogger.log("Exception while applying app restrictions %s", t)
        }
    }

    /**
     * With an active admin and license, a successful Knox update returns 1000, a failed or
     * throwing one falls back to installDownloadedPackage, and a missing manager returns -1.
     * Without them the fallback is used directly. checkInitialized runs outside the try, so it
     * throws to the caller before initialization.
     */
    override fun installFromDownload(packageName: String?, download: NuovoDownload?): Int {
        if (AdminHelper.isAdminActive() && isCharging()) {
            checkInitialized()
            val enterpriseDeviceManager = enterpriseManager

            if (enterpriseDeviceManager != null) {
                try {
                    val result = applicationPolicy!!.updateApplication(packageName)
                    if (result) {
                        return 1000
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                AppLogger.logger.warn("SKRP update failed trying other possible ways knox fullSDK")
                return installDownloadedPackage(packageName)
            }else {
                return -1
            }
        } else {
            return installDownloadedPackage(packageName)
        }
    }

    /**
     * Does nothing when the manager is unavailable, leaving every handle null; otherwise it caches
     * all four handles and reads serialNumber2 only to set sharedState and ratio for
     * grantPermission.
     */
    override fun loadPolicyManagers() {
        val edm = enterpriseManager

        if (edm != null) {
            restrictionPolicy = edm.restrictionPolicy
            applicationPolicy = edm.applicationPolicy
            kioskMode = edm.kioskMode
            multiUserManager = edm.multiUserManager
            serialNumber2
        }

    }

    /**
     * With an active admin and license, Knox success returns 1000; a false result or a missing
     * manager returns -1, and only a thrown exception falls back to uninstallPackage. Without them
     * uninstallPackage is used directly.
     */
    override fun uninstallApplication(pkgName: String?): Int {
        if (AdminHelper.isAdminActive() && isCharging()) {
            if (enterpriseManager != null) {
                val result: Boolean
                try {
                    result = applicationPolicy!!.uninstallApplication(pkgName, false)
                } catch (e: Exception) {
                    AppLogger.logger.warn(e, "Exception while uninstalling app")
                    e.printStackTrace()
                    return uninstallPackage(pkgName)
                }
                if (result) return 1000
            }
            return -1
        } else {
            return uninstallPackage(pkgName)
        }
    }

    /**
     * Without an active admin and with the license flag set, true turns automatic time on and
     * locks manual date and time changes; false re-enables manual changes but leaves automatic
     * time as it was.
     */
    override fun setAutoTimeAndDisableEditing(enable: Boolean) {
        if (isAdminActive) {
            super.setAutoTimeAndDisableEditing(enable)
        } else {
            try {
                if (isCharging()) {
                    val manager = EnterpriseDeviceManager.getInstance(Nuovo.instance().context())
                    val dateTimePolicy = manager.dateTimePolicy
                    // do not disable auto-time
                    if (enable) {
                        dateTimePolicy.setAutomaticTime(enable)
                    }
                    dateTimePolicy.setDateTimeChangeEnabled(!enable)
                } else {
                    AppLogger.logger.warn("license not activated for setAutoTimeRequired")
                }
            } catch (t: Throwable) {
                AppLogger.logger.error(t,"Exception while setAutoTimeRequired")
            }
        }
    }

    /**
     * Failures, including a null restrictionPolicy, are printed and not reported to the caller.
     */
    override fun setUnknownSourcesEnabled(enabled: Boolean) {
        try {
            AppLogger.logger.warn("Allow Unknown Sources %s", enabled)
            restrictionPolicy!!.setAllowNonMarketApps(enabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The parameter is used as a key code: a down event and then an up event with that code are
     * injected, and the pair needs the license flag.
     */
    override fun injectKeyEvent(volume: Int) {
        try {
            if (isCharging()) {
                val knoxEDM = EnterpriseDeviceManager.getInstance(Nuovo.instance().context())
                val remoteInjection = knoxEDM.getRemoteInjection()
                val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, volume)
                remoteInjection.injectKeyEvent(keyDown, true)

                val keyUp = KeyEvent(KeyEvent.ACTION_UP, volume)
                remoteInjection.injectKeyEvent(keyUp, true)
            } else {
                AppLogger.logger.warn("license not activated for inject event")
            }
        } catch (t: Throwable) {
            AppLogger.logger.error(t,"Exception while inject event")
        }

    }

    /**
     * Without an active admin, automatic time is set through the Knox date-time policy only when
     * the license flag is set; otherwise a warning is logged.
     */
    override fun setAutoTimeEnabled(enableAutoTime: Boolean) {
        if (isAdminActive) {
            super.setAutoTimeEnabled(enableAutoTime)
        } else {
            try {
                if (isCharging()) {
                    val manager = EnterpriseDeviceManager.getInstance(Nuovo.instance().context())
                    val dateTimePolicy = manager.dateTimePolicy
                    dateTimePolicy.setAutomaticTime(enableAutoTime)
                } else {
                    AppLogger.logger.warn("license not activated for setAutoTimeAndTimeZone")
                }
            } catch (t: Throwable) {
                AppLogger.logger.error(t,"Exception while setAutoTimeAndTimeZone")
            }

        }
    }

    /**
     * Result of a license broadcast; isSuccess compares the status with "success", so a null
     * status counts as failure.
     */
    class LicenseStatus {
        var errorCode: Int = 0
        var status: String? = null

        val isSuccess: Boolean
            get() = "success" == status

        companion object {
            /**
             * Two broadcast actions are read: the newer one reads extras from the intent with -1
             * as the default error code, while the older one reads the extras bundle, which must
             * be present. Any other action returns the default object with status null and error
             * code 0.
             */
            fun parse(intent: Intent): LicenseStatus {
                val extras = intent.extras
                val action = intent.action
                val licenseStatus = LicenseStatus()
                if (action == "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") {
                    licenseStatus.errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1)
                    licenseStatus.status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS")
                } else if (action == "com.samsung.android.knox.intent.action.LICENSE_STATUS") {
                    licenseStatus.errorCode = extras!!.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE")
                    licenseStatus.status = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS")
                }
                return licenseStatus
            }
        }
    }

    /**
     * Public constants for the vendor name and two numeric Knox versions.
     */
    companion object {
        const val VENDOR = "samsung"
        const val KNOX_VERSION_2_7 = 2.7
        const val KNOX_VERSION_2_8 = 2.8
    }
}
