/*
 * Wraps Android DevicePolicyManager calls in a base class for device policy providers. Subclasses
 * supply device-specific work through the abstract members, while the shared methods here apply
 * user restrictions, global and secure settings, lock task packages, the home launcher, app hiding
 * and suspension, uninstall blocking, lock screen messages and factory reset protection data. Most
 * shared methods first check an API level through featureChecker or SdkVersions and an admin role
 * through AdminHelper, then call the DevicePolicyManager with AdminHelper.getAdminComponent().
 * Most failures are caught, logged through AppLogger and reported as false, -1 or nothing. Four
 * methods write the application restrictions of com.google.android.gms and then broadcast
 * frpConfigChangedAction; three of them build a fresh Bundle that replaces what was stored, so
 * their call order decides which keys survive.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.ApkInstaller
import com.fenvelia.mobilock.nuovo.sdk.internal.models.EnterpriseLicenseKey
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import java.io.IOException

/**
 * Subclasses must implement every abstract member; the concrete methods below are shared and can
 * be overridden only where marked open.
 */
abstract class RestrictionProvider(context: Context?) {
    /**
     * Filled from the Nuovo singleton's context when an instance is built, so Nuovo must already
     * return a usable context at that point. Several methods force-unwrap it with !!.
     */
    protected var context: Context? = Nuovo.instance().context()

    /**
     * Declared as var so it can be replaced after construction. Only methods that go through this
     * field pick up a replacement; some methods call DeviceUtils.getDevicePolicyManager() directly
     * and bypass it.
     */
    var adminHelper: DeviceUtils = DeviceUtils

    /**
     * Version gate used by most methods below. Because it is a var, a replacement changes their
     * API level checks, but not the checks in methods that call SdkVersions directly, such as
     * setCameraDisabled, getEnrollmentMode and applyUnknownSourcesRestriction.
     */
    var featureChecker: SdkVersions = SdkVersions

    var deviceHelper: SecurePreferences = SecurePreferences
    /**
     * Built once from the Nuovo context when the instance is created. It may be null, and
     * uninstallPackage and installDownloadedPackage force-unwrap it.
     */
    private val packageInstaller: ApkInstaller.InstallStrategy? =
        ApkInstaller.create(Nuovo.instance().context())
    /**
     * Key stored inside the com.google.android.gms restrictions bundle by
     * setPersistentDeviceOwnerState. Its presence or absence is the state that method records.
     */
    private val persistentStateKey = "persistentDeviceOwnerState"
    /**
     * Broadcast action sent after any write to the com.google.android.gms restrictions, so the
     * receiving side learns that the restrictions changed.
     */
    private val frpConfigChangedAction = "com.google.android.gms.auth.FRP_CONFIG_CHANGED"
    var ratio: Double = 0.0

    /**
     * Sets the prefered launcher has default for all user
     *
     * @param component component which needs to be set as prefered launcher
     * @return true if prefered launcher set successfully otherwise false.
     */
    open fun setPreferredLauncher(component: ComponentName?): Boolean {
        // Returns true only when the device owner check passes, the component is non-null and
        // every step completes. Any exception, including an unloadable class name, is swallowed
        // and gives false.
        try {
            if (AdminHelper.isDeviceOwner() && component != null) {
                AppLogger.log("Setting Preferred Launcher")

                // Class.forName needs the component's class to be loadable in this process. A
                // component from another app throws here, and nothing is registered as launcher.
                adminHelper.setComponentEnabled(context!!, true, Class.forName(component.className))

                val dpm = DeviceUtils.getDevicePolicyManager()
                // MAIN plus HOME and DEFAULT is the filter the system uses to resolve the home
                // screen. Registering it as persistent preferred makes this component the home app
                // without asking the user.
                val filter = IntentFilter(Intent.ACTION_MAIN)
                filter.addCategory(Intent.CATEGORY_HOME)
                filter.addCategory(Intent.CATEGORY_DEFAULT)

                dpm!!.addPersistentPreferredActivity(
                    AdminHelper.getAdminComponent(),
                    filter,
                    component
                )
                return true
            }
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Returns if the device admin is enabled.
     *
     * @return true if device admin is enabled, otherwise false.
     */
    open fun isAdminEnabled(): Boolean =
        isAdminActive

    /**
     * Returns if the app is device owner
     *
     * @return true if the app is device owner, otherwise false.
     */
    open fun isDeviceOwner(): Boolean =
        AdminHelper.isDeviceOwner()

    /**
     * Allows or disallows USB storage.
     *
     * @param enabled true to allow, false to disallow
     * @return true if successful, otherwise false.
     */
    abstract fun setUsbStorageAllowed(enabled: Boolean): Boolean

    /**
     * Handles the intent for enabling device admin.
     */
    abstract fun handleIntent(intent: Intent?)

    /**
     * Sets main license key
     */
    abstract fun setLicenseKey(licenseKey: EnterpriseLicenseKey?)

    abstract fun setDelegate(provider: RestrictionProvider?)

    open fun injectKeyEvent(keyCode: Int) {

    }

    abstract val isEnabled: Boolean

    abstract fun isSecure(): Boolean

    abstract fun lockDevice()

    abstract fun loadPolicyManagers()

    /**
     * Writes a bundle holding only disableFactoryResetProtectionAdmin, which replaces any earlier
     * gms restrictions. For example, a persistentStateKey entry set by
     * setPersistentDeviceOwnerState is dropped. It only acts for the device owner on Lollipop or
     * later.
     */
    fun setFactoryResetProtection(disable: Boolean) {
        try {
            if (SdkVersions.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    AppLogger.log("FRP : RestrictionProvider -> disable factory reset protection set to: $disable")

                    val dpm = adminHelper.getDevicePolicyManager()
                    val restrictions = Bundle()
                    restrictions.putBoolean("disableFactoryResetProtectionAdmin", disable)

                    dpm!!.setApplicationRestrictions(
                        AdminHelper.getAdminComponent(),
                        "com.google.android.gms", restrictions
                    )
                    // Unlike setPersistentDeviceOwnerState, this broadcast sets no target package.
                    Nuovo.instance().context().sendBroadcast(Intent(frpConfigChangedAction))
                }
            }
        } catch (e: Exception) {
            AppLogger.log("FRP : Getting exception while disableFactoryResetProtection %s", e)
        }
    }

    abstract fun preventAdminRemoval(): Boolean

    /**
     * Setting an empty array removes every package from the lock task allow list. This is the only
     * way to clear it here, because addLockTaskPackages ignores null and empty input.
     */
    fun clearLockTaskPackages() {
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    dpm!!.setLockTaskPackages(AdminHelper.getAdminComponent(), arrayOf())
                    AppLogger.log("LOCK TASK: cleared the lock task pkg list")
                }
            }
        } catch (e: java.lang.Exception) {
            AppLogger.log("Exception while clearing lock task packages %s", e)
        }
    }

    /**
     * The mode depends only on the API level: Nougat (API 24) or later gives FR_SUPPORTED, and
     * anything older gives NOT_SUPPORTED. The admin role is not checked.
     */
    open fun getEnrollmentMode(): EnrollmentMode {
        return if (SdkVersions.isNougatOrLater())
            EnrollmentMode.FR_SUPPORTED
        else
            EnrollmentMode.NOT_SUPPORTED

    }

    /**
     * Enable or disable usb debugging.
     *
     * @param enable true to enable, false to disable.
     * @return true if successful, otherwise false.
     */
    @Throws(UnsupportedOperationException::class)
    abstract fun setUsbDebuggingEnabled(enable: Boolean): Boolean

    /**
     * Grants one runtime permission to a package.
     *
     * @param name  package name
     * @param value permission name
     */
    abstract fun grantPermission(name: String, value: String)

    /**
     * Grants the package's dangerous permissions.
     *
     * @param name package name
     */
    abstract fun grantPermissions(name: String)


    /**
     * Allow or disallow safe mode.
     *
     * @param enable true to enable, false to disable.
     * @return true if successful, otherwise false.
     */
    abstract fun setSafeModeAllowed(enable: Boolean): Boolean

    /**
     * Needs the device owner, a stricter gate than setUserRestriction's own isAdminActive check.
     * For example, allow = false adds DISALLOW_SMS and allow = true clears it.
     */
    open fun setSmsAllowed(allow: Boolean) {
        if (featureChecker.isLollipopOrLater() && AdminHelper.isDeviceOwner()) {
            AppLogger.log("RestrictionProvider -> allow send/ receive SMS? $allow")
            setUserRestriction(UserManager.DISALLOW_SMS, allow)
        }
    }

    /**
     * Gated only on isAdminActive, so a profile owner can also apply this. The result of
     * setUserRestriction is discarded.
     */
    open fun setOutgoingCallsAllowed(allow: Boolean) {
        if (featureChecker.isLollipopOrLater() && isAdminActive) {
            AppLogger.log("RestrictionProvider -> allow outgoing phone calls? $allow")
            setUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS, allow)
        }
    }

    abstract fun isScreenLocked(): Boolean

    open fun setNavigationBarEnabled(enabled: Boolean) {

    }

    open fun onAppConfigChanged(packageName: String?, appRestrictions: Bundle?) {

    }

    /**
     * The log line is written even when the DevicePolicyManager is null and no call was made.
     */
    open fun setCameraDisabled(disabled: Boolean) {
        try {
            if (SdkVersions.isLollipopOrLater() && isAdminActive) {
                val dpm = DeviceUtils.getDevicePolicyManager()
                if (dpm != null) {
                    dpm.setCameraDisabled(AdminHelper.getAdminComponent(), disabled)
                }
                AppLogger.log("RestrictionProvider -> Camera is " + if (disabled) "disabled" else "enabled")
            }
        } catch (e: Exception) {
            AppLogger.log("Exception while calling dpm.setCameraDisabled API %s", e)
        }

    }

    /**
     * Checks if admin is active
     *
     * @return true if active, false otherwise.
     */
    val isAdminActive: Boolean
        get() {
            return AdminHelper.isDeviceOrProfileOwner()
        }

    abstract fun isCharging(): Boolean

    /**
     * True only when AdminHelper.isAdminActive() and the subclass's isCharging() are both true.
     * isCharging() is evaluated twice, once for the log and once for the result.
     */
    fun isEnforcing(): Boolean {
        AppLogger.log("isEnforcing() %s, %s", AdminHelper.isAdminActive(), isCharging())
        return AdminHelper.isAdminActive() && isCharging()
    }


    /**
     * Unlike the other gms restriction writers, this reads the current bundle, edits only
     * persistentStateKey and writes it back, so other keys are kept. activate = true stores the
     * key and false removes it.
     */
    fun setPersistentDeviceOwnerState(activate: Boolean) {
        if (AdminHelper.isDeviceOwner()) {
            try {
                val dpm = adminHelper.getDevicePolicyManager()
                var restrictions = dpm?.getApplicationRestrictions(
                    AdminHelper.getAdminComponent(),
                    "com.google.android.gms"
                )
                // If getApplicationRestrictions gives null, neither edit happens, and the null is
                // passed on to setApplicationRestrictions.
                if (!activate) {
                    restrictions?.remove(persistentStateKey)
                    AppLogger.log("Remove PERSISTENT_DEVICE_OWNER_STATE")
                } else {
                    restrictions?.putString(persistentStateKey, "PERSISTENT DEVICE OWNER STATE")
                    AppLogger.log("Set PERSISTENT_DEVICE_OWNER_STATE")
                }
                dpm?.setApplicationRestrictions(
                    AdminHelper.getAdminComponent(),
                    "com.google.android.gms", restrictions
                )

                // Targets the broadcast at the com.google.android.gms package, unlike the FRP
                // methods, which send it without a package.
                val intent = Intent(frpConfigChangedAction)
                intent.setPackage("com.google.android.gms")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Nuovo.INSTANCE.context().sendBroadcast(intent)

            } catch (e: Exception) {
                AppLogger.log("Exception while setting persistent device owner state %s", e)
            }

        }
    }


    /**
     * Allow or disallow the USB media player
     *
     * @param enable true to allow, false to disallow
     * @return true if successful, otherwise false
     */
    @Throws(UnsupportedOperationException::class)
    abstract fun setUsbMediaPlayerAllowed(enable: Boolean): Boolean

    /**
     * Lets the admin be removed.
     *
     * @return true if successful, otherwise false.
     */
    abstract fun allowAdminRemoval(): Boolean

    /**
     * Allow or disallow firmware recovery
     *
     * @param enable true to enable, false to disable.
     * @return true if successful, otherwise false.
     */
    @Throws(UnsupportedOperationException::class)
    abstract fun setFirmwareRecoveryAllowed(enable: Boolean): Boolean

    /**
     * Allow or disallow the home key.
     *
     * @param enable true to enable, false to disable.
     * @return true if successful, otherwise false.
     */
    @Throws(UnsupportedOperationException::class)
    abstract fun setHomeKeyAllowed(enable: Boolean): Boolean

    /**
     * Enable or disable NFC.
     *
     * @param enable true to enable, false to disable.
     * @return true if successful, otherwise false.
     */
    @Throws(UnsupportedOperationException::class)
    abstract fun setNfcEnabled(enable: Boolean): Boolean

    /**
     * Set Screen brightness.
     *
     * @param brightness brightness level
     */
    abstract fun setBrightness(brightness: Float)

    /**
     * Returns the provider's version as a number.
     */
    abstract fun getBatteryLevel(): Double

    /**
     * Allow or disallow adding users.
     *
     * @param enable true to allow otherwise false.
     */
    abstract fun setAddUserAllowed(enable: Boolean)

    /**
     * Allow or disallow the back key.
     *
     * @param enable true to enable, otherwise false.
     * @return true on successful, otherwise false.
     */
    abstract fun setBackKeyAllowed(enable: Boolean): Boolean

    /**
     * Allow or disallow the recent apps key
     *
     * @param enable true to allow the key, otherwise false.
     * @return true on successful, otherwise false.
     */
    abstract fun setRecentKeyAllowed(enable: Boolean): Boolean

    abstract val deviceId: String

    /**
     * Returns the provider's version name.
     */
    abstract val serialNumber2: String?

    open val osVersion: String
        get() = "unknown"

    abstract fun uninstallApplication(packageName: String?): Int

    /**
     * Enable/disable the visibility of the app
     *
     * @param packageName
     * @param visibility
     */
    open fun setApplicationHidden(
        packageName: String?,
        visibility: Boolean
    ) {
        // The flag is passed straight through as the hidden value, so visibility = true hides the
        // package. Gated on Lollipop or later and an active device or profile owner.
        if (featureChecker.isLollipopOrLater() && isAdminActive) {
            val dpm = adminHelper.getDevicePolicyManager()
            try {
                // The settings package goes through suspension instead of hiding. The comparison
                // ignores case, and the method returns whether or not suspension applied, so
                // hiding is never tried for it.
                if ("com.android.settings".equals(
                        packageName,
                        ignoreCase = true
                    )
                ) {
                    setPackageSuspended(packageName, visibility)
                    return
                }

                dpm!!.setApplicationHidden(
                    AdminHelper.getAdminComponent(),
                    packageName, visibility
                )

            } catch (e: Exception) {
                AppLogger.log("Exception while calling dpm.setApplicationHidden API %s", e)
            }

        }
    }

    /**
     * Suspends or unsuspends the given package.
     */
    open fun setPackageSuspended(packageName: String?, visibility: Boolean) {
        // Needs Nougat (API 24) or later and a device or profile owner; otherwise this does
        // nothing silently. The flag is forwarded as the suspended value, so true suspends.
        if (featureChecker.isNougatOrLater() && AdminHelper.isDeviceOrProfileOwner()) {
            val dpm = adminHelper.getDevicePolicyManager()
            try {
                dpm!!.setPackagesSuspended(
                    AdminHelper.getAdminComponent(),
                    arrayOf(packageName),
                    visibility
                )
            } catch (e: Exception) {
                AppLogger.log("Exception while calling dpm.setPackagesSuspended API %s", e)
            }

        }
    }

    /**
     * Writes Settings.Global.AUTO_TIME as "1" or "0". Only the device owner can write global
     * settings, hence the stricter gate.
     */
    open fun setAutoTimeEnabled(enable: Boolean) {
        if (featureChecker.isLollipopOrLater()) {
            if (AdminHelper.isDeviceOwner()) {
                AppLogger.log("EMM : RestrictionProvider -> use network time and timezone set to: $enable")
                val dpm = adminHelper.getDevicePolicyManager()
                try {
                    dpm!!.setGlobalSetting(
                        AdminHelper.getAdminComponent(),
                        Settings.Global.AUTO_TIME,
                        if (enable) "1" else "0"
                    )
                } catch (e: Exception) {
                    AppLogger.log("EMM : Getting exception while setting setAutoTimeAndTimeZone")
                }

            }
        }
    }

    /**
     * enable = true first turns on automatic time. On Pie or later, it then adds
     * DISALLOW_CONFIG_DATE_TIME, because setUserRestriction gets !enable = false. On older
     * versions it calls setAutoTimeRequired through setNetworkTimeEnabled. enable = false leaves
     * AUTO_TIME alone and only lifts the restriction or the requirement.
     */
    open fun setAutoTimeAndDisableEditing(enable: Boolean) {
        if (featureChecker.isLollipopOrLater()) {
            if (AdminHelper.isDeviceOwner()) {
                AppLogger.log("EMM : RestrictionProvider -> setAutoTimeAndTimeZoneAndDisableEditing : $enable")
                if (enable) {
                    setAutoTimeEnabled(enable)
                }

                if (featureChecker.isPieOrLater()) {
                    setUserRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME, !enable)
                } else
                    setNetworkTimeEnabled(enable)
            }
        }
    }

    /**
     * Uses setAutoTimeRequired, which on its own does not touch the AUTO_TIME global setting.
     */
    open fun setNetworkTimeEnabled(enable: Boolean) {
        if (featureChecker.isLollipopOrLater()) {
            if (AdminHelper.isDeviceOwner()) {
                AppLogger.log("EMM : RestrictionProvider -> use network time set to: $enable")
                val dpm = adminHelper.getDevicePolicyManager()
                try {
                    dpm!!.setAutoTimeRequired(AdminHelper.getAdminComponent(), enable)
                } catch (e: Exception) {
                    AppLogger.log("EMM : Getting exception while setting auto time zone")
                }

            }
        }
    }

    /**
     * Uninstalls the package with the device owner API.
     *
     * @return 1000 when the uninstall was started, -1 when not supported.
     */
    open fun uninstallPackage(packageName: String?): Int {
        // Needs Marshmallow (API 23) or later and the device owner; otherwise this returns -1
        // without trying.
        if (featureChecker.isMarshmallowOrLater() && AdminHelper.isDeviceOwner()) {
            try {
                AppLogger.log("Package %s uninstalling with DO API", packageName)
                packageInstaller!!.uninstall(packageName)
            } catch (e: IOException) {
                e.printStackTrace()
                return -1
            }
            // Returned when the device owner path is taken and uninstall did not throw
            // IOException. 1000 means started, not finished.
            return 1000
        }
        return -1
    }

    /**
     * Sets or clears the message shown on the lock screen.
     *
     * <p>This API is only applicable to the device owner.
     */
    open fun setLockScreenMessage(msg: String?) {
        // A null or empty msg clears the lock screen info, but only when something is currently
        // set, so repeated clears neither log nor call the setter.
        if (featureChecker.isNougatOrLater()) {
            if (AdminHelper.isDeviceOwner()) {
                try {
                    val dpm = DeviceUtils.getDevicePolicyManager()
                    if (!TextUtils.isEmpty(msg)) {
                        dpm?.setDeviceOwnerLockScreenInfo(AdminHelper.getAdminComponent(), msg!!)
                    } else {
                        if (!TextUtils.isEmpty(dpm?.deviceOwnerLockScreenInfo)) {
                            AppLogger.log(
                                "Clearing lock screen message - %s",
                                dpm?.deviceOwnerLockScreenInfo
                            )
                            dpm?.setDeviceOwnerLockScreenInfo(AdminHelper.getAdminComponent(), "")
                        }
                    }
                } catch (ex: Exception) {
                    AppLogger.logError(ex, "Exception while setting lock screen message")
                }
            }
        }
    }


    /**
     * Clears every persistent preferred activity that the admin set for the component's package,
     * not just the home filter. There is no role check: a null component or DevicePolicyManager
     * throws, is caught, and gives false.
     */
    open fun removePreferredLauncher(component: ComponentName?): Boolean {
        try {
            AppLogger.log("Removing Preferred Launcher")
            val dpm = adminHelper.getDevicePolicyManager()
            val adminName = AdminHelper.getAdminComponent()
            dpm!!.clearPackagePersistentPreferredActivities(adminName, component!!.packageName)
            return true
        } catch (e: Exception) {
        }
        return false
    }


    /**
     * Enabling first tries enableSystemApp, ignoring its failure, for example when the package is
     * not a disabled system app, and then unhides the package. Disabling only hides it. Any
     * failure outside that inner try is logged and stops the method.
     */
    open fun setSystemAppEnabled(packageName: String, shouldEnable: Boolean) {
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    val packageManager = Nuovo.INSTANCE.context().packageManager
                    if (shouldEnable) {
                        try {
                            dpm!!.enableSystemApp(AdminHelper.getAdminComponent(), packageName)
                        } catch (e: Exception) {
                        }
                        dpm!!.setApplicationHidden(
                            AdminHelper.getAdminComponent(),
                            packageName,
                            !shouldEnable
                        )
                    } else {
                        dpm!!.setApplicationHidden(
                            AdminHelper.getAdminComponent(),
                            packageName,
                            !shouldEnable
                        )
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.log("EMM : RestrictionProvider -> setSystemAppEnabled for package %s failed", packageName)
        }
    }

    /**
     * Replaces the gms restrictions with an empty factoryResetProtectionAdmin array, which also
     * drops any other keys such as persistentStateKey.
     */
    fun removeFactoryResetProtectionAdmin() {
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    AppLogger.log("FRP : RestrictionProvider -> removing factory reset protection admin!")

                    val dpm = adminHelper.getDevicePolicyManager()

                    val restrictions = Bundle()
                    restrictions.putStringArray(
                        "factoryResetProtectionAdmin",
                        arrayOf()
                    )
                    dpm!!.setApplicationRestrictions(
                        AdminHelper.getAdminComponent(),
                        "com.google.android.gms", restrictions
                    )
                    context!!.sendBroadcast(Intent(frpConfigChangedAction))
                }
            }
        } catch (e: Exception) {
            AppLogger.log("FRP : Getting exception while removeFactoryResetProtectionAdmin %s", e)
        }
    }

    /**
     * setLockTaskPackages replaces the whole list rather than adding to it. For example, passing
     * ["a"] after ["b","c"] leaves only "a". Null or empty input is ignored.
     */
    fun addLockTaskPackages(packageList: Array<String>?) {
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    if (packageList != null && packageList.isNotEmpty()) {
                        dpm!!.setLockTaskPackages(AdminHelper.getAdminComponent(), packageList)
                        AppLogger.log("LOCK TASK: added the packages to enter in lock task mode")
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            AppLogger.log("Exception while setting lock task packages %s", e)
        }
    }

    /**
     * Allow or disable(default) installation of the third party application.
     */
    open fun setUnknownSourcesEnabled(enabled: Boolean) {
        // Adds a device owner gate in front of applyUnknownSourcesRestriction, which checks only
        // isAdminActive.
        if (AdminHelper.isDeviceOwner()) {
            applyUnknownSourcesRestriction(enabled);
        }
    }

    /**
     * Block or un-block the uninstall of the list of packages.
     *
     * @param block        true to block or false to un-block
     * @param packageList  list of package names to block.
     * */
    open fun setPackagesUninstallBlocked(block: Boolean, packageList: List<String>) {
        // Each package is first made usable where possible and then has its uninstall block set.
        // The same block value applies to every package in the list.
        if (featureChecker.isLollipopOrLater() && AdminHelper.isDeviceOwner()) {

            val dpm = DeviceUtils.getDevicePolicyManager()

            try {
                for (packageName in packageList) {
                    try {
                        // Throws for a package that is not installed. The inner catch swallows
                        // that and the rest of this block, and the loop still reaches
                        // setUninstallBlocked for that package.
                        val pkgInfo = Nuovo.INSTANCE.context().packageManager.getApplicationInfo(
                            packageName,
                            0
                        )

                        // A disabled package is reinstalled only on Pie or later. On Nougat or
                        // later it is also unsuspended, and it is always unhidden.
                        if (!pkgInfo.enabled && featureChecker.isPieOrLater()) {
                            dpm?.installExistingPackage(
                                AdminHelper.getAdminComponent(),
                                packageName
                            )
                        }

                        if (featureChecker.isNougatOrLater()) {
                            dpm?.setPackagesSuspended(
                                AdminHelper.getAdminComponent(),
                                arrayOf<String>(packageName),
                                false
                            )
                        }
                        dpm?.setApplicationHidden(AdminHelper.getAdminComponent(), packageName, false)

                    } catch (e: Exception) {
                    }

                    // Outside the inner try, so an exception here jumps to the outer catch and
                    // skips every remaining package in the list.
                    dpm?.setUninstallBlocked(AdminHelper.getAdminComponent(), packageName, block)
                    AppLogger.log("blockPackageUninstall package - %s value - %s", packageName, block)
                }
            } catch (t: Throwable) {
                AppLogger.log("Exception in Preventing Uninstall")
            }
        }
    }


    /**
     * Works on the bitmask of disabled keyguard features. For example, with current = 5 (0b101)
     * and features = 2, disable gives 5 or 2 = 7. With features = 4, enable gives 5 and not 4 = 1.
     * It returns true only if reading the mask back matches what was written.
     */
    fun setKeyguardFeatureDisabled(features: Int, disable: Boolean): Boolean {
        try {
            if (featureChecker.isJellyBeanMr1OrLater()) {
                if (AdminHelper.isAdminActive()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    val currentFeatures =
                        dpm!!.getKeyguardDisabledFeatures(AdminHelper.getAdminComponent())
                    val newFeatures =
                        if (disable) (currentFeatures or features) else currentFeatures and features.inv()
                    dpm.setKeyguardDisabledFeatures(AdminHelper.getAdminComponent(), newFeatures)

                    return newFeatures == dpm.getKeyguardDisabledFeatures(AdminHelper.getAdminComponent())

                }
            }
        } catch (e: Exception) {
            AppLogger.log("EMM : Getting exception while disableKeyguardFeatures %s", e)
        }

        return false
    }

    /**
     * Returns true once the gate passes, even if setUserRestriction itself failed. The flag is
     * passed as allow, so false adds DISALLOW_UNINSTALL_APPS.
     */
    open fun setAppUninstallAllowed(allowUninstall: Boolean): Boolean {
        if (featureChecker.isLollipopOrLater() && isAdminActive) {
            AppLogger.log("EMM : RestrictionProvider -> is app uninstalls allowed? $allowUninstall")
            setUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS, allowUninstall)
            return true
        }
        return false
    }

    /**
     * Same contract as setAppUninstallAllowed: true only means the gate passed. allowInstall =
     * false adds DISALLOW_INSTALL_APPS.
     */
    open fun setAppInstallAllowed(allowInstall: Boolean): Boolean {
        if (featureChecker.isLollipopOrLater() && isAdminActive) {
            AppLogger.log("EMM : RestrictionProvider -> is app installs allowed? $allowInstall")
            setUserRestriction(UserManager.DISALLOW_INSTALL_APPS, allowInstall)
            return true
        }
        return false
    }

    /**
     * Default for providers that do not override it: an empty, shared Bundle.
     */
    open fun getAppRestrictions(packageName: String?): Bundle {
        return Bundle.EMPTY
    }

    /**
     * The flag is inverted for setStatusBarDisabled, and the platform's boolean result is
     * returned. It returns false below Marshmallow, for a non-device-owner, or on an exception.
     */
    open fun setStatusBarExpansion(enable: Boolean): Boolean {
        try {
            if (featureChecker.isMarshmallowOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    AppLogger.log("EMM : RestrictionProvider -> Set statusBar expansion to: $enable")
                    if (dpm!!.setStatusBarDisabled(
                            AdminHelper.getAdminComponent(),
                            !enable
                        )
                    ) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.log("EMM : Getting exception while setStatusBarExpansion %s", e)
        }

        return false
    }

    /**
     * Method to manage disabling of account on the device.
     *
     * @param accountType type of the account.
     * @param disable true to disable account otherwise false to enable
     */
    fun setAccountManagementDisabled(accountType: String, disable: Boolean) {
        // A null or empty account type is skipped silently with no log.
        try {
            if (featureChecker.isLollipopOrLater() && isAdminActive) {
                if (!TextUtils.isEmpty(accountType)) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    AppLogger.log("RestrictionProvider -> Is account management for account type: $accountType disabled? $disable")
                    dpm!!.setAccountManagementDisabled(
                        AdminHelper.getAdminComponent(), accountType,
                        disable
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.log("Exception while calling dpm.setAccountManagementDisabled API %s", e)
        }

    }

    open fun setAppControlRestricted(restrict: Boolean): Boolean {
        // Needs the device owner, and always returns true once that gate passes, whatever the two
        // restriction calls report.
        if (SdkVersions.isLollipopOrLater() && AdminHelper.isDeviceOwner()) {
            AppLogger.log("EMM : RestrictionProvider -> App uninstalling and clear data is set to? $restrict")
            setUserRestriction(UserManager.DISALLOW_APPS_CONTROL, restrict)
            setUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS, restrict)
            return true
        }
        return false
    }

    /**
     * Needs Nougat or later and an active device or profile owner. An
     * UnsupportedOperationException from the platform is logged separately from other failures.
     */
    fun setAlwaysOnVpnPackage(packageName: String?, lockdownEnabled: Boolean) {
        if (featureChecker.isNougatOrLater() && isAdminActive) {
            try {
                val dpm = adminHelper.getDevicePolicyManager()
                dpm!!.setAlwaysOnVpnPackage(
                    AdminHelper.getAdminComponent(),
                    packageName,
                    lockdownEnabled
                )
            } catch (e: UnsupportedOperationException) {
                AppLogger.log("vpn : We can't set package %s  as alwaysOnVpnPackage because this app not handle/support VPN", packageName)
            } catch (e: java.lang.Exception) {
                AppLogger.log("vpn : Exception while calling dpm.setAlwaysOnVpnPackage API %s", e)
            }
        }
    }

    /**
     * Clears the user restriction when [allow] is true, adds it otherwise.
     */
    fun setUserRestriction(restriction: String?, allow: Boolean): Boolean {
        // Returns false when the gate fails or the platform call throws, and true otherwise. For
        // example, setUserRestriction(DISALLOW_SMS, false) adds the restriction and returns true.
        if (featureChecker.isLollipopOrLater() && isAdminActive) {
            val dpm = adminHelper.getDevicePolicyManager()
            if (allow) {
                try {
                    dpm!!.clearUserRestriction(AdminHelper.getAdminComponent(), restriction)
                } catch (e: Exception) {
                    AppLogger.log("EMM : Getting exception while clear user restriction %s", restriction)
                    return false
                }
            } else {
                try {
                    dpm!!.addUserRestriction(AdminHelper.getAdminComponent(), restriction)
                } catch (e: Exception) {
                    AppLogger.log("EMM : Getting exception while add user restriction %s", restriction)
                    return false
                }
            }
            return true
        }
        return false
    }

    @Throws(UnsupportedOperationException::class)
    abstract fun setFactoryResetAllowed(enable: Boolean): Boolean

    /**
     * set secure system setting
     */
    fun setSecureSetting(key: String?, value: String?): Boolean {
        // Needs only an active device or profile owner. Every failure path, including a failed
        // gate, logs that the setting cannot be set and returns false.
        try {
            if (featureChecker.isLollipopOrLater() && isAdminActive) {
                val dpm = adminHelper.getDevicePolicyManager()
                dpm!!.setSecureSetting(AdminHelper.getAdminComponent(), key, value)
                AppLogger.log("EMM : RestrictionProvider -> secure setting %s: is set to %s", key, value)
                return true
            }
        } catch (e: java.lang.Exception) {
            AppLogger.log("Exception while calling dpm.setSecureSetting API %s", e)
        }

        AppLogger.log("EMM : RestrictionProvider -> secure setting %s: cannot be set", key)
        return false
    }

    /**
     * set global system setting
     */
    fun setGlobalSetting(setting: String?, value: String?): Boolean {
        // Unlike setSecureSetting, this needs the device owner. Every failure path logs that the
        // setting cannot be set and returns false.
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner()) {
                    val dpm = adminHelper.getDevicePolicyManager()
                    dpm!!.setGlobalSetting(AdminHelper.getAdminComponent(), setting, value)
                    AppLogger.log("EMM : RestrictionProvider -> global setting %s: is set to %s", setting, value)
                    return true
                }
            }
        } catch (e: java.lang.Exception) {
            AppLogger.log("Exception while calling dpm.setGlobalSetting API %s", e)
        }

        AppLogger.log("EMM : RestrictionProvider -> global setting %s: cannot be set", setting)
        return false
    }

    /**
     * Sets message to show if device is blocked. This message will be shown on Lock screen.
     */
    open fun setBlockMessage(msg: String?) {
        // The same text becomes both the short and the long support message. A null or empty msg
        // clears each one separately, and only if it is currently non-null.
        if (featureChecker.isNougatOrLater()) {
            if (AdminHelper.isDeviceOwner()) {
                try {
                    val dpm = DeviceUtils.getDevicePolicyManager()
                    if (!TextUtils.isEmpty(msg)) {
                        dpm?.setShortSupportMessage(AdminHelper.getAdminComponent(), msg!!)
                        dpm?.setLongSupportMessage(AdminHelper.getAdminComponent(), msg!!)
                    } else {
                        if (dpm
                                ?.getShortSupportMessage(AdminHelper.getAdminComponent()) != null
                        ) {
                            AppLogger.log(
                                "Clearing block message - %s",
                                dpm?.getShortSupportMessage(AdminHelper.getAdminComponent())
                            )
                            dpm?.setShortSupportMessage(AdminHelper.getAdminComponent(), null)
                        }

                        if (dpm
                                ?.getLongSupportMessage(AdminHelper.getAdminComponent()) != null
                        ) {
                            dpm?.setLongSupportMessage(AdminHelper.getAdminComponent(), null)
                        }
                    }
                } catch (ex: Exception) {
                    AppLogger.logError(ex, "Exception while setting block message")
                }
            }
        }
    }

    /**
     * True only for the device owner on API 23 (Marshmallow) or later. Both checks are evaluated
     * again after logging.
     */
    open fun isDeviceOwnerOnMarshmallow(): Boolean {
        AppLogger.log(
            "DeviceAdminUtils.isDeviceOwner %s and Build.VERSION.SDK_INT >= Build.VERSION_CODES.M %s ",
            AdminHelper.isDeviceOwner(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        )
        return AdminHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * install a package silently from a given path
     */
    protected open fun installDownloadedPackage(packagePath: String?): Int {
        // The download record is looked up before the role and version gate, so the lookup runs
        // even when the install is never tried. It returns 1000 once installing starts without an
        // IOException, and -1 otherwise.
        val download = NuovoDownload.findByDownloadPath(packagePath)
        if (AdminHelper.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                packageInstaller!!.install(download, packagePath)
                return 1000
            } catch (e: IOException) {
                e.printStackTrace()
                return -1
            }

        }
        return -1
    }

    abstract fun installFromDownload(packageName: String?, download: NuovoDownload?): Int

    /**
     * Default for providers that do not override it: always -1, the same failure code used by
     * installDownloadedPackage.
     */
    open fun installDownload(packagePath: String?, download: NuovoDownload?): Int {
        return -1
    }

    abstract fun setDeviceName(newDeviceName: String?)

    /**
     * register the factory reset protection admins with Google Play services
     */
    fun addFactoryResetProtectionAdmin(componentNames: Array<String>?) {
        // Does nothing for null or empty input. Otherwise it replaces the whole gms restrictions
        // bundle with this factoryResetProtectionAdmin list, dropping keys written earlier by
        // other methods.
        try {
            if (featureChecker.isLollipopOrLater()) {
                if (AdminHelper.isDeviceOwner() && componentNames != null && componentNames.isNotEmpty()) {
                    AppLogger.log("FRP : RestrictionProvider -> adding factory reset protection admin who can provision a device post reset!")
                    val dpm = adminHelper.getDevicePolicyManager()

                    val restrictions = Bundle()
                    restrictions.putStringArray(
                        "factoryResetProtectionAdmin",
                        componentNames
                    )
                    dpm!!.setApplicationRestrictions(
                        AdminHelper.getAdminComponent(),
                        "com.google.android.gms", restrictions
                    )
                    val intent = Intent(frpConfigChangedAction)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context!!.sendBroadcast(intent)

                }
            }
        } catch (e: Exception) {
            AppLogger.log("FRP : Getting exception while addFactoryResetProtectionAdmin %s", e)
        }

    }

    /**
     * On Oreo or later it toggles DISALLOW_INSTALL_UNKNOWN_SOURCES. From Lollipop up to Oreo it
     * writes the install_non_market_apps secure setting as "1" or "0". Below Lollipop it does
     * nothing.
     */
    open fun applyUnknownSourcesRestriction(enable: Boolean) {
        try {
            if (isAdminActive) {
                val dpm = DeviceUtils.getDevicePolicyManager()
                AppLogger.log("EMM : RestrictionProvider -> is unknown sources enabled? $enable")

                if (SdkVersions.isOreoOrLater()) {
                    if (enable) {
                        dpm?.clearUserRestriction(
                            AdminHelper.getAdminComponent(),
                            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
                        )
                    } else {
                        dpm?.addUserRestriction(
                            AdminHelper.getAdminComponent(),
                            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
                        )
                    }
                } else if (SdkVersions.isLollipopOrLater()) {
                    setSecureSetting(
                        "install_non_market_apps", if (enable)
                            "1"
                        else
                            "0"
                    )
                }
            }
        } catch (e: Exception) {
            AppLogger.log("EMM : Getting exception while setUnknownSourcesEnabled %s", e)
        }

    }

    abstract fun setBackupServiceEnabled(enabled: Boolean): Boolean?

    companion object {
        // Initial value of sharedState.
        const val DEFAULT_VALUE = "UNKNOWN"
        // A single mutable value shared by every instance through the companion object. It starts
        // as DEFAULT_VALUE.
        var sharedState: String = DEFAULT_VALUE
    }
}
