/*
 * Implements RestrictionProvider without acting on the device. The only per-instance data is the
 * name given at construction, which it reports as deviceId. The boolean setters report false,
 * meaning nothing was applied, while isSecure, isCharging and setUnlockAllowed report a fixed
 * true. Lock and install calls do nothing or return -1, so a caller sees a secure device that
 * never locks and never installs or removes packages.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal

import android.content.Context
import android.content.Intent
import com.fenvelia.mobilock.nuovo.sdk.internal.models.EnterpriseLicenseKey
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.RestrictionProvider

/**
 * Policy that supports no device feature: every call does nothing or returns a fixed default.
 */
class NamedPolicy(
    context: Context?,
    private val name: String
) : RestrictionProvider(context) {
    /**
     * deviceId is the constructor name, so two instances built with the same name report the same
     * id.
     */
    override val deviceId: String
        get() = name

    /**
     * false tells the caller the USB storage setting was not changed.
     */
    override fun setUsbStorageAllowed(allowed: Boolean): Boolean = false

    override fun setLicenseKey(licenseKey: EnterpriseLicenseKey?) {
    }

    /**
     * Does nothing, which matches isScreenLocked always reporting false.
     */
    override fun lockDevice() {
    }

    override fun loadPolicyManagers() {
    }

    override fun preventAdminRemoval(): Boolean {
        return false
    }

    override fun isScreenLocked(): Boolean {
        return false
    }

    fun isBluetoothEnabled(): Boolean {
        return false
    }

    override fun setBackKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun allowAdminRemoval(): Boolean {
        return false
    }

    override fun setAddUserAllowed(enabled: Boolean) {
    }

    @Throws(UnsupportedOperationException::class)
    override fun setBackupServiceEnabled(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setFirmwareRecoveryAllowed(enabled: Boolean): Boolean {
        return false
    }

    override fun setBrightness(brightness: Float) {
    }

    @Throws(UnsupportedOperationException::class)
    override fun setUsbMediaPlayerAllowed(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setRecentKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setNfcEnabled(enabled: Boolean): Boolean {
        // Like the other setters here, this reports failure (false) because nothing is
        // changed.
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setHomeKeyAllowed(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setUsbDebuggingEnabled(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setFactoryResetAllowed(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setStatusBarExpansion(enabled: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    override fun setSafeModeAllowed(enabled: Boolean): Boolean {
        return false
    }

    /**
     * Reports the device as secure without checking anything.
     */
    override fun isSecure(): Boolean {
        return true
    }

    override fun setDeviceName(name: String?) {
    }

    /**
     * Returns -1 as a fixed result code; no package is removed.
     */
    override fun uninstallApplication(packageName: String?): Int {
        return -1
    }

    /**
     * -1.0 is a value no real battery level takes, while isCharging still reports true.
     */
    override fun getBatteryLevel(): Double {
        return -1.0
    }

    override fun isCharging(): Boolean {
        return true
    }

    val isManagedProfile: Boolean
        get() {
            return false
        }

    override val isEnabled: Boolean
        @Throws(UnsupportedOperationException::class)
        get() {
            return false
        }

    /**
     * The same fixed text is returned for every instance.
     */
    override val serialNumber2: String
        get() {
            return "UNKNOWN"
        }

    override fun handleIntent(intent: Intent?) {
    }

    /**
     * Returns -1 like uninstallApplication; the download is ignored and nothing is installed.
     */
    override fun installFromDownload(packageName: String?, download: NuovoDownload?): Int {
        return -1
    }

    /**
     * The delegate is discarded, so no call is ever forwarded to another provider.
     */
    override fun setDelegate(provider: RestrictionProvider?) {
    }

    fun isAppWhitelisted(packageName: String?): Boolean {
        return false
    }

    fun isPackageBlocked(packageName: Int): Boolean {
        return false
    }

    fun isPermissionGranted(permissionType: Int): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    fun setKioskAllowed(allowed: Boolean): Boolean {
        return false
    }

    @Throws(UnsupportedOperationException::class)
    fun setLocked(locked: Boolean): Boolean {
        return false
    }

    /**
     * Unlike the other setters, this returns true, reporting unlocking as allowed.
     */
    @Throws(UnsupportedOperationException::class)
    fun setUnlockAllowed(allowed: Boolean): Boolean {
        return true
    }

    override fun grantPermission(packageName: String, permissionName: String) {
    }

    override fun grantPermissions(packageName: String) {
    }

    companion object {
        /**
         * A ready-made name for constructing an instance; deviceId then reports common.
         */
        const val DEFAULT_NAME = "common"
    }
}
