/*
 * Coordinates device policy as a singleton owning two RestrictionProviders: a DeviceOwnerPolicy
 * and a platform provider chosen by PolicyProvider. getActivePolicy() routes each call, preferring
 * the device-owner provider while it reports isSecure(). The lock, unlock, phase-one, phase-two
 * and reset flows run fixed steps (WebView packages, launcher, listeners, Chrome URL rules,
 * install rights), then rewrite the shared PolicyStore.statesByType entries in place and push each
 * through applyPolicy. Its ALLOW_ALL_APPS branch hides or restores apps and records them in
 * HiddenApps under the lock object. Installs and uninstalls may go to the platform provider for
 * three attempts per package first.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.SDK_TYPE
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import app.logs.LogUploader
import com.fenvelia.mobilock.nuovo.sdk.internal.db.NUDatabase
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.OemAutoStartManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PhoneCallMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.UninstallBlockManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseResponse
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoOptional
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.PolicyStore.PolicyState
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.PolicyStore.RestrictionType
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.FakeLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoHomeScreen
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.ELMGetLicenseKey
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import app.core.ActionObserver
import app.core.AppList
import app.core.CompletableSchedulers
import app.core.DefaultLauncher
import app.core.LauncherUtils
import app.core.PackageWhitelist
import app.core.SetupGate
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import valtalor.ValtaLorManager

object DevicePolicyController {
    /**
     * Optionally disables the package through setApplicationEnabled, then writes back the lock
     * task allowlist without it. The list edit happens only on Oreo and later with a secure
     * device-owner provider, and any failure there is ignored; removing a package that is not
     * listed leaves the list unchanged.
     */
    internal class LockTaskRemover(private val disableApp: Boolean,
                                   private val controller: DevicePolicyController,
                                   private val packageName: String) : ActionObserver() {

        override fun runAction() {
            if (disableApp) {
                controller.setApplicationEnabled(packageName, false)
            }

            try {
                if (controller.isDeviceOwnerProvider() && SdkVersions.isOreoOrLater()) {
                    // Reads the current list so only this package is dropped and the other allowed
                    // packages stay.
                    val lockTaskPackages = controller.devicePolicyManager!!.getLockTaskPackages(AdminHelper.getAdminComponent()).toMutableList()
                    lockTaskPackages.remove(packageName)
                    controller.devicePolicyManager!!.setLockTaskPackages(AdminHelper.getAdminComponent(), lockTaskPackages.toTypedArray())
                }
            } catch (e: Exception) {

            }
        }
    }


    /**
     * Set by initProviders; getActivePolicy returns it whenever it reports isSecure().
     */
    private var deviceOwnerProvider: RestrictionProvider? = null
    /**
     * Comes from PolicyProvider.primaryPolicy, which can itself be a separate DeviceOwnerPolicy
     * instance, so checks such as getPlatformPolicy() !== getActivePolicy() compare instances, not
     * provider types.
     */
    private var platformProvider: RestrictionProvider? = null
    /**
     * Counts installs tried through the platform provider per package name; installPackageInternal
     * stops counting at 3 and then uses the active provider. Access goes through
     * synchronized(installAttempts), and onPackageInstalled deletes the entry.
     */
    private val installAttempts: HashMap<String, Int> = hashMapOf()
    /**
     * The uninstall counterpart of installAttempts, capped at 3 by uninstallPackage and cleared by
     * onPackageRemoved; it is not synchronized.
     */
    private val uninstallAttempts: HashMap<String, Int> = hashMapOf()
    /**
     * Guards HiddenApps record changes and the matching enable or disable calls in
     * unsuspendAllApps, hideUnlistedApps and suspendPhaseApps, so two passes cannot interleave
     * their edits.
     */
    private val lock: Any = Any()
    /**
     * Replaceable through setDevicePolicyManager; only getDevicePolicyManager, LockTaskRemover and
     * setApplicationEnabledForSomeDelay read it, while other methods use adminPolicyManager, which
     * cannot be replaced.
     */
    private var devicePolicyManager: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
    private var listeners: CopyOnWriteArrayList<DeviceStateListener> = CopyOnWriteArrayList()
    /**
     * Suspended by setProtectedPackagesSuspended(true) during a lock and restored on unlock or
     * reset, and never disabled by hideUnlistedApps when the app is device owner.
     */
    private val protectedPackages = arrayOf(
        "com.android.settings",
        "com.android.vending",
        "com.google.android.googlequicksearchbox",
        "com.android.systemui"
    )
    /**
     * Passed to the active provider's setSystemAppEnabled by hideWebViewPackages, unblocked for
     * uninstall on reset, and handed out to DeviceOwnerPolicy.lockDevice.
     */
    private val webViewPackages = arrayOf(
        "com.android.webview",
        "com.google.android.webview"
    )

    /**
     * Granted to this app's own package by applyPackageRestrictionsInternal and
     * grantSelfPermissions, one grantPermission call per entry.
     */
    private val runtimePermissions = arrayOf(
        "android.permission.READ_PHONE_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_SETTINGS",
        "android.permission.GET_ACCOUNTS",
        "android.permission.CALL_PHONE"
    )
    private val adminPolicyManager: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
    /**
     * Captured once, when the object is first accessed; the !! uses below throw if the SDK had no
     * context then.
     */
    private val context: Context? = Nuovo.instance().context()

    /**
     * Providers are built on first access to this object, so Nuovo must be initialised before
     * anything here is touched.
     */
    init {
        initProviders()
    }

    /**
     * Uses the device-owner provider when it is secure, else the platform provider; when neither
     * applies the device-owner provider is used anyway, and a null one throws.
     */
    fun getEnrollmentMode(): EnrollmentMode {
        return if (isDeviceOwnerProvider()) {
            deviceOwnerProvider!!.getEnrollmentMode()
        } else if (platformProvider != null) {
            platformProvider!!.getEnrollmentMode()
        } else {
            deviceOwnerProvider!!.getEnrollmentMode()
        }
    }

    interface DeviceStateListener {
        fun onDeviceStateChanged(state: DeviceState)
    }

    fun getWebViewPackages(): Array<String> {
        return webViewPackages
    }

    fun getDevicePolicyManager(): DevicePolicyManager? {
        return devicePolicyManager
    }

    fun getListeners(): CopyOnWriteArrayList<DeviceStateListener> {
        return listeners
    }

    fun getProtectedPackages(): Array<String> {
        return protectedPackages
    }

    fun getRuntimePermissions(): Array<String> {
        return runtimePermissions
    }

    fun getSdkType(): SDK_TYPE {
        return SDK_TYPE.FULL
    }

    /**
     * Returns the platform provider only while it reports isSecure(), otherwise null, so callers
     * treat an insecure platform provider as absent.
     */
    fun getPlatformPolicy(): RestrictionProvider? {
        if (isPlatformProvider()) {
            return platformProvider
        }
        return null
    }

    /**
     * Order: the device-owner provider if secure, else the platform provider if set, else the
     * device-owner provider even though it is not secure. Since initProviders sets both or throws,
     * the result is non-null once the object exists.
     */
    fun getActivePolicy(): RestrictionProvider? {
        if (!isDeviceOwnerProvider()) {
            return platformProvider ?: return deviceOwnerProvider
        }
        return deviceOwnerProvider
    }

    /**
     * Failures are swallowed; resetDeviceInternal relies on this when it turns ADB off.
     */
    fun setAdbAllowed(allowed: Boolean) {
        try {
            getActivePolicy()?.setUsbDebuggingEnabled(allowed)
        } catch (e: Throwable) {
        }
    }

    /**
     * This requires getPrimaryPolicy() to return a provider. Each provider's loadPolicyManagers()
     * runs right after it is assigned.
     */
    private fun initProviders() {
        val policyProvider = PolicyProvider(Nuovo.INSTANCE.context())
        deviceOwnerProvider = DeviceOwnerPolicy(Nuovo.instance().context())
        deviceOwnerProvider!!.loadPolicyManagers()
        // primaryPolicy falls back to the "common" entry that PolicyProvider always registers, so
        // the !! below holds whenever that lookup runs. Each provider's manager is loaded right
        // away because DeviceOwnerPolicy needs it for most calls.
        platformProvider = policyProvider.primaryPolicy
        platformProvider!!.loadPolicyManagers()
    }

    fun setDevicePolicyManager(devicePolicyManager: DevicePolicyManager?) {
        this.devicePolicyManager = devicePolicyManager
    }

    fun setListeners(listeners: CopyOnWriteArrayList<DeviceStateListener>) {
        this.listeners = listeners
    }

    /**
     * The default string resource is used only when defaultMessage is true and message is null or
     * empty; resetDeviceInternal passes ("", false), so the empty text reaches the provider and
     * clears the message there.
     */
    fun setBlockedMessage(message: String?, defaultMessage: Boolean) {
        try {
            var blockString = message
            if (defaultMessage && TextUtils.isEmpty(blockString)) {
                blockString = Nuovo.INSTANCE.context()
                    .getResources().getString(R.string.def_blocked_message)
            }
            getActivePolicy()?.setBlockMessage(blockString)
        } catch (e: Exception) {
        }
    }

    fun setAutoTimeEnabled(enabled: Boolean) {
        try {
            getActivePolicy()?.setAutoTimeEnabled(enabled)
        } catch (e: Throwable) {
        }
    }

    fun setLockScreenMessage(lockScreenMessage: String?) {
        try {
            getActivePolicy()?.setLockScreenMessage(lockScreenMessage)
        } catch (e: Exception) {
        }
    }

    /**
     * A null response gives a null key to the platform provider.
     */
    fun setEnterpriseKey(response: NuovoEnterpriseLicenseResponse?) {
        platformProvider?.setLicenseKey(response?.getEnterpriseKey())
    }

    /**
     * Forwards the key to the platform provider's setDeviceName; nothing else stores it here.
     */
    fun setLicenseKey(key: String?) {
        platformProvider?.setDeviceName(key)
    }

    /**
     * Enqueues a license fetch at most once per hour, 1 * 60 * 60 * 1000 = 3,600,000 ms. Example:
     * last run at T, call at T + 30 min is only logged; at T + 61 min the time is stored and the
     * job enqueued. -1 means never run. The time is stored before the enqueue, so a failed enqueue
     * still blocks retries for an hour.
     */
    fun scheduleLicenseActivation() {
        try {
            val lastActivationTime = SecurePreferences.getLong(
                "license_activation_time",
                -1L
            )
            if (lastActivationTime != -1L && System.currentTimeMillis() - lastActivationTime <= 1 * 60 * 60 * 1000) {
                AppLogger.logDebug("License activation can be triggered once in a hour")
            } else {
                SecurePreferences.putValue(
                    "license_activation_time",
                    System.currentTimeMillis()
                )
                ELMGetLicenseKey.enqueueLicenseKey(platformProvider?.deviceId)
            }
        } catch (e: Exception) {
            AppLogger.logDebug("Exception while scheduling NuovoEnterpriseLicenseActivationJob")
        }
    }

    /**
     * True only when the stored is_license_activated flag is false and the platform provider is a
     * SamsungKnoxPolicy.
     */
    fun needsLicenseActivation(): Boolean {
        val aSet: Boolean = SecurePreferences.getBoolean(
            "is_license_activated",
            false
        )
        return !aSet && platformProvider is SamsungKnoxPolicy
    }

    /**
     * False when the active provider is not secure or when anything throws, including a null
     * active provider at the !!.
     */
    fun isProviderReady(): Boolean {
        return try {
            getActivePolicy()!!.isSecure()
        } catch (e: Exception) {
            false
        }
    }

    fun injectKeyEvent(keyCode: Int) {
        try {
            platformProvider?.injectKeyEvent(keyCode)
        } catch (e: Exception) {
        }
    }

    /**
     * The Chrome URL rules go first, then the install and uninstall rights; each sub-step catches
     * its own errors, so the outer catch only logs unexpected failures.
     */
    private fun applyCommonPolicies(settings: SyncSettings?, isForcedLock: Boolean) {
        try {
            applyUrlPolicy(settings, isForcedLock)
            applyBasicPolicies(settings, isForcedLock)
        } catch (e: Exception) {
            AppLogger.logException(e, "Applying Common Policies")
        }
    }

    /**
     * A forced lock blocks installing and uninstalling apps through the active provider; otherwise
     * both are allowed again.
     */
    fun applyBasicPolicies(settings: SyncSettings?, isForcedLock: Boolean) {
        try {
            if (isForcedLock) {
                getActivePolicy()?.setAppInstallAllowed(false)
                getActivePolicy()?.setAppUninstallAllowed(false)
            } else {
                getActivePolicy()?.setAppInstallAllowed(true)
                getActivePolicy()?.setAppUninstallAllowed(true)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Both checks call isSecure() on every use, so the answer follows the provider's current state
     * rather than a cached value.
     */
    fun isPlatformProvider(): Boolean {
        return platformProvider != null && platformProvider!!.isSecure()
    }

    fun isDeviceOwnerProvider(): Boolean {
        return deviceOwnerProvider != null && deviceOwnerProvider!!.isSecure()
    }

    /**
     * Only on Nougat and later with a secure device-owner provider. Locking replaces the lock task
     * allowlist with this app, the dialer and telephony packages, plus the SMS app when settings
     * allow messaging; a null settings throws at the !! and is ignored. Unlocking asks the
     * device-owner provider to clear the list.
     */
    fun setAllowedApps(lock: Boolean, settings: SyncSettings?) {
        try {
            if (SdkVersions.isNougatOrLater() && isDeviceOwnerProvider()) {
                if (lock) {
                    val allowedPackages: MutableList<String?> = ArrayList()
                    allowedPackages.add(context!!.getPackageName())
                    if (settings!!.allowMessagingApp()) {
                        allowedPackages.add(DeviceUtils.getDefaultSmsPackageName(context))
                    }
                    allowedPackages.add(DeviceUtils.getDialerPackageName(context))
                    allowedPackages.add("com.android.phone")
                    allowedPackages.add("com.motorola.android.providers.userpreferredsim")
                    allowedPackages.add("com.android.incallui")
                    allowedPackages.add("com.asus.asusincallui")
                    allowedPackages.add("android.process.acore")
                    allowedPackages.add("com.samsung.android.incallui")
                    allowedPackages.add("com.android.server.telecom")
                    allowedPackages.add("com.android.server.telecom")
                    if (DeviceUtils.isSamsung()) {
                        allowedPackages.add("com.samsung.android.incallui")
                        allowedPackages.add("com.samsung.android.contacts")
                    }
                    allowedPackages.add("com.android.stk")
                    // This replaces any lock task packages set earlier, including ones added by
                    // addPackageToLockTask.
                    adminPolicyManager!!.setLockTaskPackages(
                        AdminHelper.getAdminComponent(),
                        allowedPackages.toTypedArray()
                    )
                    if (SdkVersions.isPieOrLater()) {
                        // From Pie on, LOCK_TASK_FEATURE_NONE turns off the home, recents,
                        // notification and global-action features inside lock task mode.
                        adminPolicyManager!!.setLockTaskFeatures(
                            AdminHelper.getAdminComponent(),
                            DevicePolicyManager.LOCK_TASK_FEATURE_NONE
                        )
                    }
                } else {
                    deviceOwnerProvider!!.clearLockTaskPackages()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Calls setSystemAppEnabled(pkg, true) on the active provider for each WebView package; with
     * no active provider every package is skipped, and the first exception stops the loop.
     */
    private fun hideWebViewPackages() {
        try {
            for (packageName in webViewPackages.toList()) {
                val provider = getActivePolicy() ?: continue
                provider.setSystemAppEnabled(packageName, true)
            }
        } catch (e: Exception) {
        }
    }

    fun setOutgoingCallsAllowed(allowed: Boolean) {
        try {
            getActivePolicy()?.setOutgoingCallsAllowed(allowed)
        } catch (e: Throwable) {
        }
    }

    /**
     * Clears the uninstall counter so a later reinstall of the same package gets three fresh
     * attempts through the platform provider.
     */
    fun onPackageRemoved(packageName: String?) {
        try {
            if (uninstallAttempts.containsKey(packageName)) {
                AppLogger.logDebug("Removing key %s from map on package removed", packageName)
                uninstallAttempts.remove(packageName)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Clears the install counter under the same monitor that installPackageInternal uses, so a
     * package updated later starts again at zero attempts.
     */
    fun onPackageInstalled(packageName: String?) {
        try {
            synchronized(installAttempts) {
                if (installAttempts.containsKey(packageName)) {
                    AppLogger.logDebug("Removing key %s from map on package install/update", packageName)
                    installAttempts.remove(packageName)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * First clears the uninstall block and sets app control through the active provider. If the
     * platform provider is a distinct secure instance that reports isDeviceOwnerOnMarshmallow(),
     * it is tried up to three times. Example: no entry yet, so attempts becomes 1 and the platform
     * result decides; on the fourth call the stored 3 skips the block and the active provider is
     * used. Success means a result of exactly 1000.
     */
    fun uninstallPackage(packageName: String?): Boolean {
        val packages = listOfNotNull(packageName)
        try {
            getActivePolicy()?.setPackagesUninstallBlocked(false, packages)
            getActivePolicy()?.setAppControlRestricted(true)
        } catch (ignored: Exception) {
        }
        if (getPlatformPolicy() != null && getPlatformPolicy() !== getActivePolicy() && getPlatformPolicy()!!.isDeviceOwnerOnMarshmallow()) {
            getPlatformPolicy()!!.setPackagesUninstallBlocked(false, packages)
            getPlatformPolicy()!!.setAppControlRestricted(true)
            var attempts = uninstallAttempts[packageName]
            if (attempts == null || attempts < 3) {
                if (attempts == null) {
                    attempts = 0
                }
                // Prefix increment stores and logs the new count; a null packageName throws here.
                uninstallAttempts[packageName!!] = ++attempts
                AppLogger.logDebug("Uninstalling via Platform Provider attempts - %s", attempts)
                return getPlatformPolicy()!!.uninstallApplication(packageName) == 1000
            }
        }
        AppLogger.logDebug("Uninstalling via primary Provider")
        return getActivePolicy()?.uninstallApplication(packageName) == 1000
    }

    /**
     * Also switches the platform provider when it is a separate secure instance, so both providers
     * agree.
     */
    fun allowUnknownSources() {
        getActivePolicy()?.setUnknownSourcesEnabled(true)
        if (getPlatformPolicy() != null && getPlatformPolicy() !== getActivePolicy()) {
            AppLogger.logDebug("Setting US via Platform Provider")
            platformProvider!!.setUnknownSourcesEnabled(true)
        }
    }

    /**
     * Loads settings on the io scheduler and enables unknown sources unless settings ask to
     * disable them, on the active provider and on a separate secure platform provider. An empty
     * result changes nothing, and errors are dropped by the empty onError.
     */
    fun applyUnknownSourcesPolicy() {
        SyncSettings.loadAsObservable3().subscribeOn(Schedulers.io())
            .subscribe(object : Observer<NuovoOptional<SyncSettings>> {
                override fun onNext(t: NuovoOptional<SyncSettings>) {
                    val settings = t.get()
                    if (settings != null) {
                        getActivePolicy()?.setUnknownSourcesEnabled(!settings.shouldDisableUnknownSources())
                        if (getPlatformPolicy() != null && getPlatformPolicy() !== getActivePolicy()) {
                            AppLogger.logDebug("Setting US via Platform Provider")
                            getPlatformPolicy()?.setUnknownSourcesEnabled(!settings.shouldDisableUnknownSources())
                        }
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable) {}

                override fun onSubscribe(d: Disposable) {}
            })
    }

    /**
     * Runs only with an enabled admin. Re-enables every app recorded under AGENT_POLICY and
     * deletes its record, holding lock so no hide pass runs meanwhile. The record removal runs
     * even when the entry or its name is null.
     */
    private fun unsuspendAllApps() {
        if (getActivePolicy() != null && getActivePolicy()!!.isAdminEnabled()) {
            synchronized(lock) {
                try {
                    val hiddenApps = HiddenApps.getAllHiddenAppsByType(HiddenApps.PolicyType.AGENT_POLICY)
                    if (hiddenApps != null) {
                        for (pkg in hiddenApps) {
                            if (pkg != null) {
                                val packageName = pkg.packageName
                                if (packageName != null) {
                                    setApplicationEnabled(packageName, true)
                                }
                            }
                            HiddenApps.remove(pkg?.packageName)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.logDebugException(e, "unSuspendAllAppsInternal")
                }
            }
        }
    }

    @Synchronized
    fun addListener(listener: DeviceStateListener) {
        try {
            listeners.add(listener)
        } catch (e: Exception) {
            AppLogger.logDebug("Ex adding listener %s", e)
        }
    }

    /**
     * Works on an io thread under lock. Starts from every launchable package, removes the
     * whitelist, home launchers and, for a device owner, current lock task packages and
     * protectedPackages, then records each remaining package in HiddenApps under AGENT_POLICY
     * before disabling it. Example: launchable [a, b, launcher], whitelist [a] → only b is
     * recorded and disabled.
     */
    fun hideUnlistedApps() {
        if (getActivePolicy() != null && getActivePolicy()!!.isAdminEnabled()) {
            CompletableSchedulers.runOnIoThread(object : ActionObserver() {
                override fun runAction() {
                    synchronized(lock) {
                        try {
                            val packagesToDisable: ArrayList<String> = if (SdkVersions.isNougatOrLater()) {
                                DeviceUtils.getAllLaunchablePackages() as ArrayList<String>
                            } else {
                                DeviceUtils.getLaunchablePackages(
                                    Nuovo.INSTANCE.context()
                                ) as ArrayList<String>
                            }
                            packagesToDisable.removeAll(PackageWhitelist.getWhitelistedPackages())
                            val launcherPackages = DeviceUtils.getHomeLauncherPackages()
                            if (launcherPackages != null && launcherPackages.size > 0) {
                                packagesToDisable.removeAll(launcherPackages)
                            }
                            if (AdminHelper.isDeviceOwner()) {
                                val pManager = getDevicePolicyManager()
                                val lockTaskPackages =
                                    pManager?.getLockTaskPackages(AdminHelper.getAdminComponent())
                                if (lockTaskPackages != null && lockTaskPackages.size > 0) {
                                    packagesToDisable.removeAll(
                                        listOf<String>(
                                            *lockTaskPackages
                                        )
                                    )
                                }
                                packagesToDisable.removeAll(
                                    listOf<String>(
                                        *getProtectedPackages()
                                    )
                                )
                            }
                            if (packagesToDisable.size > 0) {
                                for (pkgToDisable in packagesToDisable) {
                                    // The record is saved before disabling so unsuspendAllApps and
                                    // runRecovery can restore the package later even if the
                                    // disable step fails.
                                    HiddenApps.saveHiddenApp(
                                        HiddenApps(
                                            pkgToDisable,
                                            HiddenApps.PolicyType.AGENT_POLICY
                                        )
                                    )
                                    setApplicationEnabled(pkgToDisable, false)
                                }
                            }
                        } catch (e: Exception) {
                            AppLogger.logDebugException(e, "updateEnabledApplications # Exception")
                        }
                    }
                }
            })
        }
    }

    /**
     * ALLOW_ALL_APPS in applyPolicy dispatches on these states, and notifyDeviceState passes them
     * to listeners.
     */
    enum class DeviceState {
        LOCKED, UNLOCKED, RESET, PHASE_ONE_LOCK, PHASE_TWO_LOCK
    }

    private fun applyPolicyCollection(
        policies: Collection<PolicyState>,
        deviceState: DeviceState
    ) {
        for (state in policies) {
            applyPolicy(state, deviceState)
        }
    }

    /**
     * Listeners are told first. The agent icon changes only once SetupGate.isCheckinExpired() is
     * true, shown when hideAgent is false. The NuovoHomeScreen component is enabled only for
     * LOCKED and disabled for every other state.
     */
    private fun notifyDeviceState(hideAgent: Boolean, state: DeviceState) {
        try {
            for (listener in listeners) {
                listener.onDeviceStateChanged(state)
            }
        } catch (e: Exception) {
        }
        if (SetupGate.isCheckinExpired()) {
            DeviceUtils.setAgentIconVisible(context!!, !hideAgent)
        }
        if (state == DeviceState.LOCKED) {
            DeviceUtils.setComponentEnabled(context!!, true, NuovoHomeScreen::class.java)
        } else {
            DeviceUtils.setComponentEnabled(context!!, false, NuovoHomeScreen::class.java)
        }
    }

    /**
     * Reads stored settings on the io scheduler and applies their outgoing-call flag only when the
     * device is locked and the device-owner provider is secure; errors are dropped.
     */
    fun syncOutgoingCalls() {
        Single.fromCallable {
            if (isDeviceOwnerProvider()) {
                try {
                    val database: NUDatabase? = Nuovo.instance().database()
                    val settings = database!!.syncSettingsDao().getSettings().blockingGet()
                    if (settings != null && settings.isLocked) {
                        setOutgoingCallsAllowed(settings.allowOutgoingCalls())
                    }
                } catch (ignored: Exception) {
                }
            }
            true
        }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Fire-and-forget: the work runs on the io scheduler and errors are dropped by
     * onErrorComplete.
     */
    fun updateFrpSettingsAsync() {
        Single.fromCallable {
            updateFrpSettings()
            true
        }.subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Builds an ENABLE_FRP state from the stored FRP ids and applies it straight to the
     * device-owner provider, not the active one. Without stored ids nothing is applied.
     */
    private fun updateFrpSettings() {
        if (isDeviceOwnerProvider()) {
            try {
                val database: NUDatabase? = Nuovo.instance().database()
                val settings = database!!.syncSettingsDao().getSettings().blockingGet()
                AppLogger.logDebug("Updating FRP Settings")
                if (settings?.getFRPIds() != null) {
                    val policyState = PolicyState(RestrictionType.ENABLE_FRP, true)
                    val extras = Bundle()
                    extras.putStringArray("frp_id", settings.getFRPIds())
                    policyState.extras = extras
                    applyFrpPolicy(policyState, deviceOwnerProvider)
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * With extras holding a non-empty "frp_id" array: protection is set to false, old admins are
     * removed, then the ids are added. With an empty or missing array, or no extras at all, admins
     * are removed and protection is set to true. resetDeviceInternal relies on the second path by
     * giving ENABLE_FRP an empty Bundle.
     */
    private fun applyFrpPolicy(policy: PolicyState, provider: RestrictionProvider?) {
        try {
            var ids: Array<String>? = null
            val extras = policy.extras
            if (extras != null) {
                ids = extras.getStringArray("frp_id")
                provider?.setFactoryResetProtection(false)
                if (ids != null && ids.isNotEmpty()) {
                    provider?.removeFactoryResetProtectionAdmin()
                    provider?.addFactoryResetProtectionAdmin(ids)
                } else {
                    provider?.removeFactoryResetProtectionAdmin()
                    provider?.setFactoryResetProtection(true)
                }
            } else {
                provider?.removeFactoryResetProtectionAdmin()
                provider?.setFactoryResetProtection(true)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The preferred launcher is cleared only when the fake launcher is the default or ignoreCheck
     * is set: through DefaultLauncher for a secure device-owner provider, else through a secure
     * platform provider that is device owner. The fake launcher component is disabled in every
     * case that reaches that line.
     */
    fun removeFakeLauncher(ignoreCheck: Boolean) {
        try {
            if (LauncherUtils.isFakeLauncherDefault(Nuovo.INSTANCE.context()) || ignoreCheck) {
                if (isDeviceOwnerProvider()) {
                    AppLogger.logDebug("Removing FakeLauncher")
                    DefaultLauncher.clearPreferredLauncher(Nuovo.INSTANCE.context())
                } else if (isPlatformProvider() && platformProvider != null && platformProvider!!.isDeviceOwner()) {
                    AppLogger.logDebug("Removing FakeLauncher using platform provider")
                    platformProvider!!.removePreferredLauncher(
                        ComponentName(
                            Nuovo.INSTANCE.context(), FakeLauncher::class.java
                        )
                    )
                }
            }
            DefaultLauncher.disableFakeLauncher(Nuovo.INSTANCE.context())
        } catch (e: Exception) {
            AppLogger.logException(e, "Exception while remove FakeLauncher :")
        }
    }

    /**
     * The fake launcher is enabled only when a provider can set it; for the platform path it is
     * also made preferred, with a null context giving a null component.
     */
    fun setFakeLauncher(context: Context?) {
        try {
            if (isDeviceOwnerProvider()) {
                AppLogger.logDebug("Setting Nuovo as FakeLauncher")
                DefaultLauncher.enableFakeLauncher(Nuovo.INSTANCE.context())
            } else if (isPlatformProvider() && platformProvider != null && platformProvider!!.isDeviceOwner()) {
                AppLogger.logDebug("Setting Nuovo as FakeLauncher using platform provider")
                DefaultLauncher.enableFakeLauncher(Nuovo.INSTANCE.context())
                platformProvider?.setPreferredLauncher(
                    if (context == null) null else ComponentName(context, FakeLauncher::class.java)
                )
            }
        } catch (e: Exception) {
            AppLogger.logException(e, "Exception while FakeLauncher :")
        }
    }

    /**
     * Appends without checking for duplicates, and a later setAllowedApps(true, …) replaces the
     * whole list, dropping this entry.
     */
    fun addPackageToLockTask(pkg: String) {
        try {
            if (AdminHelper.isDeviceOwner()) {
                val lockTaskPackages: MutableList<String> =
                    adminPolicyManager!!.getLockTaskPackages(AdminHelper.getAdminComponent()).toMutableList()
                lockTaskPackages.add(pkg)
                adminPolicyManager!!.setLockTaskPackages(
                    AdminHelper.getAdminComponent(),
                    lockTaskPackages.toTypedArray()
                )
            }
        } catch (e: Exception) {
            AppLogger.logException(e, "Exp while addPackageToLockTask")
        }
    }

    /**
     * This work runs on the shared single-thread scheduler. Any exception is logged and never reaches
     * the caller.
     */
    fun applyPhaseTwoPolicies(settings: SyncSettings) {
        Single.fromCallable {
            try {
                AppLogger.logDebug("Applying phase two policies")
                // Order: restore WebView packages, drop the Nuovo launcher, notify listeners of
                // PHASE_TWO_LOCK, then apply common policies as unlocked, so Chrome URL rules are
                // removed and installs allowed.
                hideWebViewPackages()
                removePreferredLauncher(Nuovo.INSTANCE.context())
                notifyDeviceState(settings.hideAgent(), DeviceState.PHASE_TWO_LOCK)
                allowAllBackgroundData()
                applyCommonPolicies(settings, false)
                val policies = buildPolicyList(settings)
                // With PHASE_TWO_LOCK, the ALLOW_ALL_APPS state makes applyPolicy suspend every
                // app from PhaseLockApps.getAll().
                applyPolicyCollection(policies, DeviceState.PHASE_TWO_LOCK)
                try {
                    getActivePolicy()?.setUserRestriction("no_config_vpn", true)
                } catch (ignored: Exception) {
                }
                AppLogger.logDebug("phase two policies End")
            } catch (error: Exception) {
                AppLogger.logException(error, "Exception while phase two policies")
            }
            true
        }
            .subscribeOn(Schedulers.single())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Shares the object monitor with addListener.
     */
    @Synchronized
    fun removeListener(listener: DeviceStateListener) {
        try {
            listeners.remove(listener)
        } catch (e: Exception) {
            AppLogger.logDebug("Ex removing listener %s", e)
        }
    }

    /**
     * Copies Chrome's current managed configuration, since the provider may return an immutable
     * bundle, then edits only the URL keys and writes the whole bundle back. Both the older and
     * the newer Chrome policy names are set or removed. Any failure leaves Chrome's configuration
     * unchanged.
     */
    private fun applyUrlPolicy(settings: SyncSettings?, locked: Boolean) {
        try {
            val bundle = Bundle(getActivePolicy()!!.getAppRestrictions("com.android.chrome"))

            if (locked) {
                val homePageWhitelist: MutableList<String?> = ArrayList()
                if (!TextUtils.isEmpty(settings?.homePageURL())) {
                    homePageWhitelist.add(if (settings?.homePageURL() != null) settings.homePageURL() else null)
                }
                // Builds a JSON array of the allowed URLs
                val builder = StringBuilder()
                var i = 0
                val size: Int = homePageWhitelist.size
                while (i < size) {
                    if (i == 0) {
                        builder.append("[")
                        if (size == 1) {
                            builder.append("\"" + homePageWhitelist[i] + "\"")
                            builder.append("]")
                        } else {
                            builder.append("\"" + homePageWhitelist[i] + "\",")
                        }
                    } else if (i == homePageWhitelist.size - 1) {
                        builder.append("\"" + homePageWhitelist[i] + "\"")
                        builder.append("]")
                    } else {
                        builder.append("\"" + homePageWhitelist[i] + "\",")
                    }
                    i++
                }
                bundle.putString("URLWhitelist", builder.toString())
                bundle.putString("URLAllowlist", builder.toString())
                // ["*"] blocks every URL, so when locked only the allowlisted home page stays
                // reachable.
                bundle.putString("URLBlacklist", "[\"*\"]")
                bundle.putString("URLBlocklist", "[\"*\"]")
            } else {
                // Unlocking removes only the four URL keys and leaves any other Chrome
                // restrictions in place.
                bundle.remove("URLWhitelist")
                bundle.remove("URLAllowlist")
                bundle.remove("URLBlocklist")
                bundle.remove("URLBlacklist")
            }
            getActivePolicy()!!.onAppConfigChanged("com.android.chrome", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Suspends and hides together, and undoes both together, so a package never stays hidden after
     * unsuspending through this method.
     */
    fun setPackageSuspended(packageName: String?, suspended: Boolean) {
        try {
            if (suspended) {
                getActivePolicy()?.setPackageSuspended(packageName, true)
                getActivePolicy()?.setApplicationHidden(packageName, true)
            } else {
                getActivePolicy()?.setPackageSuspended(packageName, false)
                getActivePolicy()?.setApplicationHidden(packageName, false)
            }
        } catch (e: Exception) {
            AppLogger.logException(
                e, "Exception while suspend and hide package - ",
                packageName
            )
        }
    }

    /**
     * Needs an enabled admin. UNLOCKED restores hidden apps on an io thread; RESET and every other
     * state restore them synchronously on the caller's thread.
     */
    fun onDeviceStateChanged(deviceState: DeviceState) {
        if (getActivePolicy() != null && getActivePolicy()!!.isAdminEnabled()) {
            if (deviceState != DeviceState.UNLOCKED) {
                unsuspendAllApps()
            } else {
                CompletableSchedulers.runOnIoThread(object : ActionObserver() {
                    override fun runAction() {
                        unsuspendAllApps()
                    }
                })
            }
        }
    }

    /**
     * Rewrites the shared PolicyStore.statesByType entries in place and returns those same
     * objects, so later flows see these values. ENABLE_FRP keeps its previous extras when settings
     * have no FRP ids; types not listed are enabled. Example: allowSafeMode() false makes
     * ENABLE_SAFE_MODE false, and ALLOW_ALL_APPS falls to the else and becomes true.
     */
    fun buildPolicyList(settings: SyncSettings): List<PolicyState> {
        val policies: MutableList<PolicyState> = ArrayList()
        val statesByType = PolicyStore.statesByType
        for (state in statesByType.values) {
            when (state.type) {
                RestrictionType.ENABLE_FACTORY_RESET -> state.enabled = settings.allowFactoryReset()
                RestrictionType.ENABLE_USB_DEBUGGING -> state.enabled = settings.allowUSBDebugging()
                RestrictionType.ENABLE_SAFE_MODE -> state.enabled = settings.allowSafeMode()
                RestrictionType.ENABLE_FRP -> if (settings.getFRPIds() != null) {
                    val extras = Bundle()
                    extras.putStringArray("frp_id", settings.getFRPIds())
                    state.extras = extras
                }
                RestrictionType.BLOCK_PACKAGE_UNINSTALLATION -> state.enabled = true
                RestrictionType.ENABLE_AUTO_DATE_TIME -> state.enabled = false
                RestrictionType.ALLOW_ADMIN_TOGGLE -> state.enabled = false
                RestrictionType.ENABLE_ADVANCE_FRP -> state.enabled = settings.allowAdvancedFRP()
                RestrictionType.UNKNOWN_SOURCES_POLICY -> state.enabled = settings.shouldDisableUnknownSources()
                else -> state.enabled = true
            }
            policies.add(state)
        }
        return policies
    }

    /**
     * The locked flag is cleared at call time, but the reset steps run only when the returned
     * Observable is subscribed. null is returned only when storing the flag throws.
     */
    fun resetDevice(): Observable<Boolean>? {
        try {
            SecurePreferences.putValue("nu_is_locked", false)
            return Observable.fromCallable<Boolean> { this.resetDeviceInternal() }
        } catch (ignored: Exception) {
            AppLogger.logDebug("Exception while resetting device")
        }
        return null
    }

    /**
     * Undoes the lock in order: WebView packages, launcher, RESET to listeners, lock task list,
     * protected packages, messages, common policies, two vendor battery packages, then OEM
     * auto-start packages. It then resets and applies every policy state, unblocks uninstalling,
     * turns ADB off, forces a recovery pass, cancels pings and finally gives up device-owner and
     * admin rights. Returns true even if a step failed.
     */
    private fun resetDeviceInternal(): Boolean {
        try {
            hideWebViewPackages()
            removePreferredLauncher(context)
            notifyDeviceState(false, DeviceState.RESET)
            setAllowedApps(false, null)
            setProtectedPackagesSuspended(false)
            setLockScreenMessage("")
            setBlockedMessage("", false)
            applyCommonPolicies(null, false)
            setPackageSuspended("com.transsion.powercenter", false)
            setPackageSuspended("com.transsion.batterylab", false)
            setProhibitedAppsDisabled(false)
            val statesByType = PolicyStore.statesByType
            for (state in statesByType.values) {
                when (state.type) {
                    // An empty Bundle has no "frp_id", so applyFrpPolicy removes FRP admins and
                    // turns protection back on.
                    RestrictionType.ENABLE_FRP -> state.extras = Bundle()
                    RestrictionType.BLOCK_PACKAGE_UNINSTALLATION -> state.enabled = false
                    RestrictionType.ENABLE_ADVANCE_FRP -> state.enabled = false
                    RestrictionType.UNKNOWN_SOURCES_POLICY -> state.enabled = false
                    RestrictionType.ENABLE_ACCOUNT_CREATION -> state.enabled = false
                    else -> state.enabled = true
                }
                // Each state is applied with RESET, so ALLOW_ALL_APPS restores hidden apps through
                // onDeviceStateChanged.
                applyPolicy(state, DeviceState.RESET)
            }
            try {
                getActivePolicy()?.setFactoryResetAllowed(true)
            } catch (ignored: Exception) {
            }
            try {
                setAppControlRestrictedList(webViewPackages.toList(), false)
            } catch (ignored: Exception) {
            }
            try {
                val packages: MutableList<String> = ArrayList()
                packages.add(context!!.getPackageName())
                packages.addAll(webViewPackages)
                // Runs after the WebView-only call and includes this app's own package, also
                // clearing the platform provider's block for the same list.
                setAppControlRestrictedList(packages, false)
                platformProvider?.setPackagesUninstallBlocked(false, packages)
            } catch (ignored: Exception) {
            }
            try {
                setPackageSuspended("com.android.settings", false)
            } catch (ignored: Exception) {
            }
            allowAllBackgroundData()
            try {
                setAdbAllowed(false)
            } catch (ignored: Exception) {
            }
            try {
                // forced = true skips the check that recovery runs only when the device is
                // unlocked? No: it still needs the stored state to read unlocked, but it can queue
                // a forced sync and log upload.
                runRecovery(true)
            } catch (ignored: Exception) {
            }
            PingManager.cancelPing()
            // Must stay last: after this the app holds no admin rights and the provider calls
            // above would fail.
            clearDeviceOwner()
        } catch (e: Exception) {
            AppLogger.logDebug("Exception while resetting %s", e)
        }
        return true
    }

    /**
     * Only on Pie and later with a secure device-owner provider. Packages that DefaultLauncher
     * lists as other launchers are skipped, so a launcher among the protected packages is never
     * suspended.
     */
    private fun setProtectedPackagesSuspended(isDisabled: Boolean) {
        val pkgsToIgnore = DefaultLauncher.getOtherLauncherPackages()
        if (SdkVersions.isPieOrLater() && isDeviceOwnerProvider()) {
            for (pkg in protectedPackages) {
                if (pkgsToIgnore.size > 0 && pkgsToIgnore.contains(pkg)) {
                    continue
                }
                deviceOwnerProvider!!.setPackageSuspended(pkg, isDisabled)
            }
        }
    }

    /**
     * From Android Q on, passing a null package removes any always-on VPN, with lockdown off; on
     * Pie the method does nothing.
     */
    fun enforceAlwaysOnVpn() {
        if (SdkVersions.isPieOrLater() && isDeviceOwnerProvider()) {
            try {
                if (SdkVersions.isQOrLater()) {
                    adminPolicyManager!!.setAlwaysOnVpnPackage(
                        AdminHelper.getAdminComponent(),
                        null,
                        false
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Suspends and hides, or restores, every OEM auto-start package; a null or empty list changes
     * nothing.
     */
    fun setProhibitedAppsDisabled(disable: Boolean) {
        val oemAutoStart = OemAutoStartManager.getAutoStartPackages()
        if (oemAutoStart != null && oemAutoStart.size > 0) {
            for (pkg in oemAutoStart) {
                AppLogger.logDebug("setProhibitedAppsSuspendedAndDisable pkg - %s to %s", pkg, disable)
                setPackageSuspended(pkg, disable)
            }
        }
    }

    /**
     * True only when the active provider reports isDeviceOwnerOnMarshmallow(), the device is not
     * locked, where missing settings count as unlocked, and SetupGate allows core policies; any
     * exception gives false.
     */
    fun canUpdateApplications(): Boolean {
        return try {
            val settings: SyncSettings? = SyncSettings.getBasicSettingsOnCallingThread()
            val locked = settings?.isLocked ?: false
            AppLogger.logDebug(
                "Can Update applications %s, and Locked %s and allowed to apply core policies - %s",
                getActivePolicy()?.isDeviceOwnerOnMarshmallow(),
                locked, SetupGate.canApplyCorePolicies()
            )
            getActivePolicy()?.isDeviceOwnerOnMarshmallow() == true
                    && !locked && SetupGate.canApplyCorePolicies()
        } catch (ex: Exception) {
            false
        }
    }

    fun refreshManagedApps(forceQueryModel: Boolean) {
        ValtaLorManager.loadAndSchedule()
        PingManager.ping(true, forceQueryModel)
    }

    /**
     * Calls lockDevice on the active provider and then on the platform provider, so when both
     * refer to the same instance it runs twice.
     */
    fun refreshProviders() {
        var provider = getActivePolicy()
        provider?.lockDevice()
        provider = platformProvider
        provider?.lockDevice()
    }

    fun reinitProviders() {
        initProviders()
    }

    /**
     * Runs on the computation scheduler. forceSync ends up equal to forced in every branch. A
     * recovery pass is tried at most once per 5 * 60 * 1000 = 300,000 ms; a missing timestamp, -1,
     * always passes. With the device unlocked it re-enables hidden apps, or every launchable app
     * when no records exist, then allows the status bar. A forced call also uploads logs and
     * enqueues a settings sync, at most once per hour.
     */
    fun runRecovery(forced: Boolean) {
        Single.fromCallable {
            val forceSync = try {
                if (forced && ConnectivityMonitor.isConnected()) {
                    forced && ConnectivityMonitor.isConnected()
                } else {
                    forced
                }
            } catch (e: Exception) {
                forced
            }
            try {
                val lastAttemptTime: Long = SecurePreferences.getLong(
                    "time_since_last_recovery_attempt", -1L
                )
                if (System.currentTimeMillis() - lastAttemptTime <= 5 * 60 * 1000) {
                    AppLogger.logDebug("Ignoring Recovery request as it is being tried too frequently")
                } else {
                    SecurePreferences.putValue(
                        "time_since_last_recovery_attempt",
                        System.currentTimeMillis()
                    )
                    AppLogger.logDebug("Trying to perform recovery")
                    // A stored current_device_state of 0, also the default when nothing is stored,
                    // counts as unlocked; any other value skips the unhide step.
                    val deviceUnlocked =
                        SecurePreferences.getInt("current_device_state", 0) == 0
                    AppLogger.logDebug(
                        "RM: Device Is Unlocked %s and forced is %s and canUseDO %s",
                        deviceUnlocked,
                        forced,
                        isDeviceOwnerProvider()
                    )
                    if (deviceUnlocked) {
                        if (getActivePolicy() != null && getActivePolicy()!!.isAdminEnabled()) {
                            val hiddenPackages =
                                HiddenApps.getAllHiddenAppsByType(HiddenApps.PolicyType.AGENT_POLICY)
                            if (hiddenPackages != null && hiddenPackages.size > 0) {
                                AppLogger.logDebug("RM: Hidden apps found  %s", hiddenPackages.size)
                                for (packageInfo in hiddenPackages) {
                                    AppLogger.logDebug(
                                        "RM: UnSuspending Package %s",
                                        packageInfo?.packageName
                                    )
                                    // A record with a null package name throws at the !!, and the
                                    // outer catch ends the recovery pass for the remaining
                                    // records.
                                    setApplicationEnabled(packageInfo?.packageName!!, true)
                                    HiddenApps.remove(packageInfo?.packageName)
                                }
                            } else {
                                AppLogger.logDebug("RM: No Hidden apps found, trying fallback")
                                val packages: List<String>? =
                                    DeviceUtils.getAllLaunchablePackages()
                                if (packages != null && packages.size > 0) {
                                    for (pkg in packages) {
                                        AppLogger.logDebug("RM: UnSuspending Package %s", pkg)
                                        setApplicationEnabled(pkg, true)
                                        HiddenApps.remove(pkg)
                                    }
                                } else {
                                    AppLogger.logDebug("List of installed apps is null")
                                }
                            }
                        }
                        try {
                            AppLogger.logDebug("Enabling Status bar in recovery")
                            getActivePolicy()?.setStatusBarExpansion(true)
                        } catch (ignored: Exception) {
                        }
                    } else {
                        AppLogger.logDebug(
                            "Ignoring Recovery request as device is unlocked %s and forced %s",
                            deviceUnlocked, forced
                        )
                    }
                }
                val lastTimeForceSync: Long = SecurePreferences.getLong(
                    "time_since_last_force_sync", -1L
                )
                // Example: last sync at T, forced call at T + 59 min skips the sync; at T + 61 min
                // the time is stored, logs are requested and SyncSettingsWorker is enqueued.
                if (forceSync && System.currentTimeMillis() - lastTimeForceSync > 1 * 60 * 60 * 1000) {
                    SecurePreferences.putValue(
                        "time_since_last_force_sync",
                        System.currentTimeMillis()
                    )
                    val uploader: LogUploader? = LogUploader.get()
                    if (uploader != null) {
                        // The log files are queued for upload before the forced sync is queued.
                        uploader.requestUpload(false)
                    }
                    SyncSettingsWorker.enqueue()
                }
            } catch (e: Exception) {
                AppLogger.logDebugException(e, "RM: Exception while performing recovery")
            }
            false
        }
            .subscribeOn(Schedulers.computation())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Runs on the single scheduler like phase two, with the same order of steps. With
     * PHASE_ONE_LOCK, ALLOW_ALL_APPS suspends only the apps PhaseLockApps lists for phase 1.
     */
    fun applyPhaseOnePolicies(settings: SyncSettings) {
        Single.fromCallable {
            try {
                AppLogger.logDebug("Applying phase one policies")
                hideWebViewPackages()
                removePreferredLauncher(Nuovo.INSTANCE.context())
                val isForced = settings.hideAgent()
                notifyDeviceState(isForced, DeviceState.PHASE_ONE_LOCK)
                allowAllBackgroundData()
                applyCommonPolicies(settings, false)
                val policies = buildPolicyList(settings)
                applyPolicyCollection(policies, DeviceState.PHASE_ONE_LOCK)
                try {
                    getActivePolicy()?.setUserRestriction("no_config_vpn", true)
                } catch (ignored: Exception) {
                }
                AppLogger.logDebug("phase once policies End")
            } catch (error: Exception) {
                AppLogger.logException(error, "Exception while phase once policies")
            }
            true
        }
            .subscribeOn(Schedulers.single())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Runs on the caller's thread. Stores the locked flag, restores WebView packages, makes Nuovo
     * the preferred launcher, notifies LOCKED, sets the lock task allowlist, suspends protected
     * packages, clears always-on VPN and applies the common policies as forced, blocking installs
     * and setting Chrome URL rules. Then every policy state is rewritten and applied.
     */
    fun lockDevice(settings: SyncSettings) {
        try {
            AppLogger.logDebug("Locking Device")
            SecurePreferences.putValue("nu_is_locked", true)
            hideWebViewPackages()
            setPreferredLauncher(context)
            notifyDeviceState(settings.hideAgent(), DeviceState.LOCKED)
            setAllowedApps(true, settings)
            setProtectedPackagesSuspended(true)
            enforceAlwaysOnVpn()
            applyCommonPolicies(settings, true)
            val statesByType = PolicyStore.statesByType
            // Unlisted types default to false here, the reverse of unlock. Example:
            // ENABLE_FACTORY_RESET becomes false, blocking factory reset; UNKNOWN_SOURCES_POLICY
            // true makes applyPolicy disable unknown sources; ALLOW_ALL_APPS false with LOCKED
            // runs hideUnlistedApps.
            for (state in statesByType.values) {
                when (state.type) {
                    RestrictionType.ENABLE_USB_DEBUGGING -> state.enabled = false
                    RestrictionType.ENABLE_FRP -> if (settings.getFRPIds() != null) {
                        val extras = Bundle()
                        extras.putStringArray("frp_id", settings.getFRPIds())
                        state.extras = extras
                    }
                    RestrictionType.BLOCK_PACKAGE_UNINSTALLATION -> state.enabled = true
                    RestrictionType.ENABLE_AUTO_DATE_TIME -> state.enabled = true
                    RestrictionType.ENABLE_ADVANCE_FRP -> state.enabled = settings.allowAdvancedFRP()
                    RestrictionType.UNKNOWN_SOURCES_POLICY -> state.enabled = true
                    RestrictionType.ALLOW_OUTGOING_CALLS -> state.enabled = settings.allowOutgoingCalls()
                    RestrictionType.ALLOW_RX_TX_SMS -> state.enabled = settings.allowMessagingApp()
                    else -> state.enabled = false
                }
                applyPolicy(state, DeviceState.LOCKED)
            }
        } catch (e: Exception) {
            AppLogger.logDebug("Exception while Locking %s", e)
        }
    }

    /**
     * Mirrors lockDevice in reverse: protected packages come back and the Nuovo launcher is
     * dropped before listeners hear UNLOCKED. The state mapping matches buildPolicyList, so
     * unlisted types become enabled and ALLOW_ALL_APPS restores hidden apps on an io thread.
     */
    fun unlockDevice(settings: SyncSettings) {
        try {
            AppLogger.logDebug("Unlocking Device")
            SecurePreferences.putValue("nu_is_locked", false)
            hideWebViewPackages()
            setProtectedPackagesSuspended(false)
            removePreferredLauncher(context)
            notifyDeviceState(settings.hideAgent(), DeviceState.UNLOCKED)
            allowAllBackgroundData()
            applyCommonPolicies(settings, false)
            val statesByType = PolicyStore.statesByType
            for (state in statesByType.values) {
                when (state.type) {
                    RestrictionType.ENABLE_FACTORY_RESET -> state.enabled = settings.allowFactoryReset()
                    RestrictionType.ENABLE_USB_DEBUGGING -> state.enabled = settings.allowUSBDebugging()
                    RestrictionType.ENABLE_SAFE_MODE -> state.enabled = settings.allowSafeMode()
                    RestrictionType.ENABLE_FRP -> if (settings.getFRPIds() != null) {
                        val extras = Bundle()
                        extras.putStringArray("frp_id", settings.getFRPIds())
                        state.extras = extras
                    }
                    RestrictionType.BLOCK_PACKAGE_UNINSTALLATION -> state.enabled = true
                    RestrictionType.ENABLE_AUTO_DATE_TIME -> state.enabled = false
                    RestrictionType.ALLOW_ADMIN_TOGGLE -> state.enabled = false
                    RestrictionType.ENABLE_ADVANCE_FRP -> state.enabled = settings.allowAdvancedFRP()
                    RestrictionType.UNKNOWN_SOURCES_POLICY -> state.enabled = settings.shouldDisableUnknownSources()
                    else -> state.enabled = true
                }
                applyPolicy(state, DeviceState.UNLOCKED)
            }
        } catch (e: Exception) {
            AppLogger.logDebug("Exception while Unlocking %s", e)
        }
    }

    fun allowAllBackgroundData() {}

    fun setBackgroundDataAllowed(allowed: Boolean) {}

    fun installPackage(download: NuovoDownload?, path: String?): rx.Observable<Boolean> {
        return installPackageAsync(download, path)
    }

    /**
     * Cold rx 1 Observable: nothing is installed until it is subscribed, and the work then runs on
     * the io scheduler.
     */
    fun installPackageAsync(download: NuovoDownload?, path: String?): rx.Observable<Boolean> {
        return rx.Observable.fromCallable { installPackageInternal(download, path) }
            .subscribeOn(rx.schedulers.Schedulers.io())
    }

    /**
     * Unknown sources are enabled first on the active and any separate platform provider. For a
     * platform provider that reports isDeviceOwnerOnMarshmallow(), a null download always goes
     * through it without counting; otherwise each package gets three platform attempts before the
     * active provider is used. Success means a result of exactly 1000.
     */
    private fun installPackageInternal(download: NuovoDownload?, path: String?): Boolean {
        getActivePolicy()?.setUnknownSourcesEnabled(true)
        if (getPlatformPolicy() != null && getPlatformPolicy() !== getActivePolicy()) {
            platformProvider!!.setUnknownSourcesEnabled(true)
            if (getPlatformPolicy()!!.isDeviceOwnerOnMarshmallow()) {
                if (download == null) {
                    AppLogger.logDebug("Installing via Platform Provider")
                    return getPlatformPolicy()?.installFromDownload(path, download) == 1000
                }
                // Reads and increments in one synchronized block, returning the count before the
                // increment. Example: first call sees 0, stores 1, logs attempt 1; the fourth call
                // sees 3, stores nothing and falls through to the active provider.
                var attempts = synchronized(installAttempts) {
                    val current = installAttempts[download.packageName] ?: 0
                    if (current < 3) {
                        installAttempts[download.packageName!!] = current + 1
                    }
                    current
                }
                if (attempts < 3) {
                    ++attempts
                    AppLogger.logDebug("Installing via Platform Provider for attempt - %s", attempts)
                    return getPlatformPolicy()?.installFromDownload(path, download) == 1000
                }
                AppLogger.logDebug(
                    "We exceeded install attemps %s for package %s with platform provider so going for primary provider",
                    attempts, download.packageName
                )
            }
        }
        AppLogger.logDebug("Installing via DO Provider")
        return getActivePolicy()?.installFromDownload(path, download) == 1000
    }

    /**
     * Always enables the Nuovo launcher component. A secure device-owner provider adds a
     * persistent preferred HOME activity, while a secure platform provider that is device owner
     * sets it instead; both skip the step when Nuovo is already the default launcher. Errors are
     * swallowed and the result is always true.
     */
    private fun setPreferredLauncher(context: Context?): Boolean {
        try {
            NuovoLauncher.setLauncherActive(true)
            DefaultLauncher.enableNuovoLauncher(context)
            if (isDeviceOwnerProvider()) {
                AppLogger.logDebug("Setting Nuovo as Preferred Launcher")
                if (!DefaultLauncher.isDefaultLauncher()) {
                    val component = ComponentName(context!!, NuovoLauncher::class.java)
                    val filter = IntentFilter("android.intent.action.MAIN")
                    filter.addCategory("android.intent.category.HOME")
                    filter.addCategory("android.intent.category.DEFAULT")
                    adminPolicyManager!!.addPersistentPreferredActivity(
                        AdminHelper.getAdminComponent(),
                        filter,
                        component
                    )
                } else {
                    AppLogger.logDebug("Not setting the launcher as we are already the default launcher")
                }
            } else if (isPlatformProvider()) {
                if (platformProvider!!.isDeviceOwner()) {
                    if (!DefaultLauncher.isDefaultLauncher()) {
                        AppLogger.logDebug("Setting Nuovo as Preferred Launcher using platform provider")
                        platformProvider!!.setPreferredLauncher(
                            ComponentName(
                                context!!,
                                NuovoLauncher::class.java
                            )
                        )
                    } else {
                        AppLogger.logDebug("platform provider : Not setting the launcher as we are already the default launcher")
                    }
                }
            }
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Clears the preferred launcher only while Nuovo is the default, then marks the launcher
     * inactive and disables its component in every case that reaches those lines; the result is
     * always true.
     */
    private fun removePreferredLauncher(context: Context?): Boolean {
        try {
            if (DefaultLauncher.isDefaultLauncher()) {
                if (isDeviceOwnerProvider()) {
                    AppLogger.logDebug("Removing Preferred Launcher")
                    // Clears every persistent preferred activity this package set, not only the
                    // HOME filter added by setPreferredLauncher.
                    adminPolicyManager!!.clearPackagePersistentPreferredActivities(
                        AdminHelper.getAdminComponent(),
                        context!!.getPackageName()
                    )
                } else if (isPlatformProvider()) {
                    if (platformProvider!!.isDeviceOwner()) {
                        AppLogger.logDebug("Removing Preferred Launcher using platform provider")
                        platformProvider!!.removePreferredLauncher(
                            ComponentName(
                                context!!,
                                NuovoLauncher::class.java
                            )
                        )
                    }
                }
            }
            NuovoLauncher.setLauncherActive(false)
            DefaultLauncher.disableNuovoLauncher(context)
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Starts the asynchronous grant of runtimePermissions to this app's own package; a null
     * context is caught and logged.
     */
    fun initialize() {
        try {
            val packageName = context!!.getPackageName()
            applyPackageRestrictions(packageName)
        } catch (e: Exception) {
            AppLogger.logDebug("Exception in Initializing, %s", e)
        }
    }

    /**
     * Grants each runtime permission through the secure device-owner provider, else through the
     * platform provider when its isEnabled is true; provider state is checked again for every
     * permission.
     */
    private fun applyPackageRestrictionsInternal(packageName: String) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                for (permission in this.runtimePermissions) {
                    if (this.isDeviceOwnerProvider()) {
                        this.deviceOwnerProvider!!.grantPermission(packageName, permission)
                    } else if (this.platformProvider != null) {
                        if (this.platformProvider!!.isEnabled) {
                            this.platformProvider!!.grantPermission(packageName, permission)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fire-and-forget on the io scheduler; errors are dropped by onErrorComplete.
     */
    private fun applyPackageRestrictions(packageName: String) {
        Single.fromCallable {
            applyPackageRestrictionsInternal(packageName)
            true
        }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    /**
     * On an io thread under lock, takes the visible apps, adds hidden-app records not in that list
     * so they can be restored, and drops home launchers. Each package in packages is recorded and
     * disabled; each other package has its record removed and is enabled. Example: visible [a, b],
     * hidden [c], phase list [b] → b disabled, a and c enabled. A null or empty list does nothing.
     */
    private fun suspendPhaseApps(packages: List<String>?) {
        if (packages != null && packages.isNotEmpty()) {
            try {
                if (getActivePolicy() != null && getActivePolicy()!!.isAdminEnabled()) {
                    CompletableSchedulers.runOnIoThread(object : ActionObserver() {
                        override fun runAction() {
                            synchronized(lock) {
                                val installedPackages: ArrayList<String>? = if (DeviceUtils.isAtLeastMarshmallow()) {
                                    val apps = AppList.getVisibleAppPackages()
                                    if (apps != null) ArrayList(apps) else null
                                } else {
                                    val apps = AppList.getLaunchablePackages(Nuovo.INSTANCE.context())
                                    if (apps != null) ArrayList(apps) else null
                                }
                                val hiddenApps = HiddenApps.getAllHiddenAppsByType(HiddenApps.PolicyType.AGENT_POLICY)
                                if (hiddenApps != null) {
                                    for (pkg in hiddenApps) {
                                        if (installedPackages != null &&
                                            !installedPackages.contains(pkg?.packageName) &&
                                            pkg != null
                                        ) {
                                            val packageName = pkg.packageName ?: continue
                                            installedPackages.add(packageName)
                                        }
                                    }
                                }
                                try {
                                    var lwPackages: List<String>? = null
                                    val pkgToAllow = LauncherUtils.getHomeLauncherPackages()
                                    if (pkgToAllow != null) {
                                        lwPackages = ArrayList(pkgToAllow)
                                    }
                                    if (lwPackages != null && lwPackages.isNotEmpty() && installedPackages != null) {
                                        installedPackages.removeAll(lwPackages)
                                    }
                                } catch (ignored: Exception) {
                                }
                                if (installedPackages != null && installedPackages.size > 0) {
                                    for (pkgToDisable in installedPackages) {
                                        val app = HiddenApps.get(pkgToDisable)
                                        if (packages.contains(pkgToDisable)) {
                                            if (app == null) {
                                                HiddenApps.saveHiddenApp(
                                                    HiddenApps(
                                                        pkgToDisable,
                                                        HiddenApps.PolicyType.AGENT_POLICY
                                                    )
                                                )
                                            }
                                            setApplicationEnabled(pkgToDisable, false)
                                        } else {
                                            if (app != null) HiddenApps.remove(pkgToDisable)
                                            setApplicationEnabled(pkgToDisable, true)
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            } catch (e: Throwable) {
                AppLogger.logDebug("Exception while suspend phase apps - %s", e.message)
            }
        }
    }

    /**
     * Suspends on Pie and later when the app is device owner, and also for the two settings
     * packages on Pie and later without ownership; every other case hides the app instead.
     * Example: Pie, no device owner, "com.android.settings" is suspended; Oreo hides it. The !!
     * means a null active provider throws, which is logged.
     */
    fun setApplicationEnabled(packageName: String, enabled: Boolean) {
        try {
            if ((SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner())
                || (SdkVersions.isPieOrLater() && (packageName.equals(
                    "com.android.settings",
                    true
                )
                        || packageName.equals("com.android.tv.settings", true)))
            ) {
                getActivePolicy()!!.setPackageSuspended(packageName, !enabled)
            } else {
                getActivePolicy()!!.setApplicationHidden(packageName, !enabled)
            }
        } catch (e: Exception) {
            AppLogger.logException(e, "Exception while setApplicationEnabled for package -$packageName")
        }
    }

    /**
     * Enables the package at once, adds it to the lock task list when the secure device-owner
     * provider supports lock task updates, then disables it again after delay seconds unless
     * disableAfterDelay is false. The lock task entry stays after the delay, and an empty name
     * does nothing.
     */
    fun setApplicationEnabledForSomeDelay(packageName: String, delay: Long, disableAfterDelay: Boolean = true) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                setApplicationEnabled(packageName, true)
                try {
                    if (isDeviceOwnerProvider() && SdkVersions.isLockTaskUpdateSupported()) {
                        val lockTaskPackages: MutableList<String> =
                            devicePolicyManager!!.getLockTaskPackages(AdminHelper.getAdminComponent()).toMutableList()
                        lockTaskPackages.add(packageName)
                        devicePolicyManager!!.setLockTaskPackages(
                            AdminHelper.getAdminComponent(),
                            lockTaskPackages.toTypedArray()
                        )
                    }
                } catch (ignored: Exception) {
                }
                CompletableSchedulers.runDelayed(delay, TimeUnit.SECONDS, object : ActionObserver() {
                    override fun runAction() {
                        if (disableAfterDelay) {
                            setApplicationEnabled(packageName, false)
                        }
                    }
                })
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * allowed is passed straight through as the first argument of setPackagesUninstallBlocked on
     * the active provider; failures are ignored.
     */
    fun setAppControlRestrictedList(packageNames: List<String>, allowed: Boolean) {
        try {
            getActivePolicy()?.setPackagesUninstallBlocked(allowed, packageNames)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Applies one stored state through the active provider. Each branch catches its own failure,
     * so one policy failing does not stop the callers' loops.
     */
    fun applyPolicy(policyState: PolicyState, deviceState: DeviceState) {
        try {
            val activePolicy = getActivePolicy()
            // Every policy application also enables the backup service through the active provider,
            // whatever the policy type is.
            activePolicy?.setBackupServiceEnabled(true)
            when (policyState.type) {
                RestrictionType.ENABLE_FACTORY_RESET -> try {
                    activePolicy?.setFactoryResetAllowed(policyState.enabled)
                    // Mirrored to the platform provider only when it is a different instance that
                    // is secure and reports charging; the same gate is used for unknown sources,
                    // overlays and camera.
                    if (activePolicy !== platformProvider && platformProvider != null) {
                        if (platformProvider!!.isSecure() && platformProvider!!.isCharging()) {
                            platformProvider!!.setFactoryResetAllowed(policyState.enabled)
                            platformProvider!!.setFirmwareRecoveryAllowed(policyState.enabled)
                        }
                    }
                    // The !! here throws when there is no active provider, and the branch's own
                    // catch absorbs it.
                    activePolicy!!.setFirmwareRecoveryAllowed(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_USB_DEBUGGING -> try {
                    activePolicy?.setUsbDebuggingEnabled(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_SAFE_MODE -> {
                    if (activePolicy != null) {
                        try {
                            activePolicy.setSafeModeAllowed(policyState.enabled)
                        } catch (ignored: Exception) {
                        }
                    }
                }
                RestrictionType.ENABLE_FRP -> applyFrpPolicy(policyState, activePolicy)
                RestrictionType.BLOCK_PACKAGE_UNINSTALLATION -> UninstallBlockManager.INSTANCE.applyBlockedPackages(
                    policyState.enabled
                )
                // Only an enabled state turns automatic time on; a false state leaves the current
                // setting untouched.
                RestrictionType.ENABLE_AUTO_DATE_TIME -> try {
                    if (policyState.enabled) {
                        setAutoTimeEnabled(policyState.enabled)
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_ADMIN_TOGGLE -> try {
                    if (policyState.enabled) {
                        activePolicy?.allowAdminRemoval()
                    } else {
                        activePolicy?.preventAdminRemoval()
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_ADVANCE_FRP -> try {
                    activePolicy?.setPersistentDeviceOwnerState(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.UNKNOWN_SOURCES_POLICY -> try {
                    // The state means the policy is in force, so enabled turns unknown sources off
                    // and disabled turns them on.
                    activePolicy?.setUnknownSourcesEnabled(!policyState.enabled)
                    if (activePolicy != platformProvider && platformProvider != null) {
                        if (platformProvider!!.isSecure() && platformProvider!!.isCharging()) {
                            platformProvider!!.setUnknownSourcesEnabled(!policyState.enabled)
                        }
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_OUTGOING_CALLS -> try {
                    // Skipped during a call; syncOutgoingCalls can apply the flag again later.
                    if (!PhoneCallMonitor.isInCall()) {
                        activePolicy?.setOutgoingCallsAllowed(policyState.enabled)
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_RX_TX_SMS -> try {
                    activePolicy?.setSmsAllowed(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_ACCOUNT_CREATION -> try {
                    activePolicy?.setAccountManagementDisabled(
                        "com.google.work",
                        policyState.enabled
                    )
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_USB_STORAGE -> try {
                    activePolicy?.setUsbStorageAllowed(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_STATUS_BAR -> try {
                    activePolicy?.setStatusBarExpansion(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_ADD_USER -> try {
                    activePolicy?.setAddUserAllowed(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_FUN -> try {
                    activePolicy?.setUserRestriction("no_fun", policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_SYSTEM_ERROR_DIALOGS -> try {
                    activePolicy?.setUserRestriction(
                        "no_system_error_dialogs",
                        policyState.enabled
                    )
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_SYSTEM_WINDOWS -> try {
                    activePolicy?.setUserRestriction(
                        "no_create_windows",
                        policyState.enabled
                    )
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_KEYGUARD -> try {
                    // Int.MAX_VALUE sets every bit of a positive Int as the feature mask, and the
                    // flag is inverted, so a disabled keyguard state disables every feature in the
                    // mask.
                    activePolicy?.setKeyguardFeatureDisabled(
                        Int.MAX_VALUE,
                        !policyState.enabled
                    )
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_RECENT_KEY -> try {
                    activePolicy?.setRecentKeyAllowed(policyState.enabled)
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_GOOGLE_ASSISTANT -> try {
                    // Applied only without a secure device-owner provider.
                    if (!isDeviceOwnerProvider()) {
                        activePolicy?.setApplicationHidden(
                            "com.google.android.googlequicksearchbox",
                            !policyState.enabled
                        )
                        activePolicy?.setApplicationHidden(
                            "com.sec.android.app.sbrowser",
                            !policyState.enabled
                        )
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ENABLE_OVERLAYS -> try {
                    activePolicy?.setNavigationBarEnabled(policyState.enabled)
                    if (activePolicy != platformProvider && platformProvider != null) {
                        if (platformProvider!!.isSecure() && platformProvider!!.isCharging()) {
                            platformProvider!!.setNavigationBarEnabled(policyState.enabled)
                        }
                    }
                } catch (ignored: Exception) {
                }
                RestrictionType.ALLOW_CAMERA -> try {
                    activePolicy?.setCameraDisabled(!policyState.enabled)
                    if (activePolicy != platformProvider && platformProvider != null) {
                        if (platformProvider!!.isSecure() && platformProvider!!.isCharging()) {
                            platformProvider!!.setCameraDisabled(!policyState.enabled)
                        }
                    }
                } catch (ignored: Exception) {
                }
                // The device state decides the work: LOCKED hides every unlisted app, the two
                // phase states suspend their phase lists, and RESET or UNLOCKED restore hidden
                // apps. The enabled flag itself is not read here.
                RestrictionType.ALLOW_ALL_APPS -> try {
                    when (deviceState) {
                        DeviceState.LOCKED -> hideUnlistedApps()
                        DeviceState.PHASE_ONE_LOCK -> suspendPhaseApps(
                            PhaseLockApps.convertToStringList(
                                PhaseLockApps.getAppsByPhase(
                                    1
                                )
                            )
                        )
                        DeviceState.PHASE_TWO_LOCK -> suspendPhaseApps(
                            PhaseLockApps.convertToStringList(
                                PhaseLockApps.getAll()
                            )
                        )
                        DeviceState.RESET -> onDeviceStateChanged(deviceState)
                        DeviceState.UNLOCKED -> onDeviceStateChanged(deviceState)
                    }
                } catch (ignored: Exception) {
                }
                else -> {}
            }
            // Reapplied after every policy, whatever its type.
            activePolicy?.setUserRestriction("no_config_vpn", true)
        } catch (e: Exception) {
        }
    }

    /**
     * Overwrites the enabled flag of every given state with allowed before applying it, so the
     * shared PolicyStore entries keep that value afterwards.
     */
    fun applyPolicyCollectionPublic(
        policies: Collection<PolicyState>,
        allowed: Boolean,
        deviceState: DeviceState
    ) {
        for (state in policies) {
            state.enabled = allowed
            applyPolicy(state, deviceState)
        }
    }

    /**
     * clearDeviceOwnerApp runs only on Oreo; removeActiveAdmin is attempted on every version, and
     * its failure is only logged.
     */
    fun clearDeviceOwner() {
        if (SdkVersions.isOreoOnly()) {
            try {
                AppLogger.logDebug("Clearing device owner")
                adminPolicyManager!!.clearDeviceOwnerApp(context!!.getPackageName())
            } catch (e: Exception) {
            }
        }
        try {
            adminPolicyManager!!.removeActiveAdmin(AdminHelper.getAdminComponent())
        } catch (e: Exception) {
            AppLogger.logError("EMM : Getting exception while removing device admin %s", e)
        }
    }

    /**
     * Cold Single with no scheduler: the grants run on the subscriber's thread when subscribed.
     */
    fun grantSelfPermissionAsync(): Single<Any> {
        return Single.fromCallable<Any> {
            grantSelfPermissionOnSameThread()
        }
    }

    private fun grantSelfPermissionOnSameThread(): Boolean {
        AppLogger.logDebug("grantSelfPermissionOnSameThread called")
        grantSelfPermissions()
        return true
    }

    /**
     * The same grant loop as applyPackageRestrictionsInternal, but synchronous and without its own
     * catch, so a failing grant or a null context reaches the caller.
     */
    fun grantSelfPermissions() {
        if (!TextUtils.isEmpty(context!!.getPackageName())) {
            for (permission in runtimePermissions) {
                if (isDeviceOwnerProvider()) {
                    deviceOwnerProvider!!.grantPermission(context!!.getPackageName(), permission)
                } else if (platformProvider != null) {
                    if (platformProvider!!.isEnabled) {
                        platformProvider!!.grantPermission(context!!.getPackageName(), permission)
                    }
                }
            }
        }
    }
}
