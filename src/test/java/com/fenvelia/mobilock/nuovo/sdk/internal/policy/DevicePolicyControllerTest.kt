package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.UserManager
import app.core.LauncherUtils
import app.result.KnoxActivationErrorEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseResponse
import com.google.gson.Gson
import org.greenrobot.eventbus.Subscribe
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.FakeLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import testsupport.AppTestRunner

/** Lock, unlock and phase locks applied through the device-owner provider. */
@RunWith(AppTestRunner::class)
class DevicePolicyControllerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = AdminHelper.getAdminComponent()

    @Before
    fun makeDeviceOwner() {
        for (pkg in listOf("com.android.settings", "com.example.game", "com.example.chat")) {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        DeviceOwner.make()
        TestDevice.ready()
    }

    private fun settings(allow: Boolean) = SyncSettings().apply {
        mAllowFactoryReset = allow
        mAllowUSBDebugging = allow
    }

    private fun restrictions() = context.getSystemService(UserManager::class.java).userRestrictions

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun lockAppliesDeviceOwnerPoliciesAndUnlockLiftsThem() {
        DevicePolicyController.lockDevice(settings(false))

        assertTrue(dpm.getLockTaskPackages(admin).contains(context.packageName))
        assertTrue(restrictions().getBoolean(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(restrictions().getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertTrue(dpm.isPackageSuspended(admin, "com.android.settings"))

        DevicePolicyController.unlockDevice(settings(true))

        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertFalse(dpm.isPackageSuspended(admin, "com.android.settings"))
    }

    @Test
    fun phaseLocksSuspendTheirPhaseListsAndRestoreTheRest() {
        PhaseLockApps.store(listOf(phaseApp("com.example.game", 1), phaseApp("com.example.chat", 2)))
        // Apps already recorded as hidden are the candidates the phase lists are applied to.
        HiddenApps.saveHiddenApp(HiddenApps("com.example.game", 1))
        HiddenApps.saveHiddenApp(HiddenApps("com.example.chat", 1))

        DevicePolicyController.applyPhaseTwoPolicies(settings(true))
        waitFor { dpm.isPackageSuspended(admin, "com.example.game") && dpm.isPackageSuspended(admin, "com.example.chat") }

        DevicePolicyController.applyPhaseOnePolicies(settings(true))
        waitFor { !dpm.isPackageSuspended(admin, "com.example.chat") && HiddenApps.get("com.example.chat") == null }
        assertTrue(dpm.isPackageSuspended(admin, "com.example.game"))
    }

    private fun phaseApp(pkg: String, phase: Int) = PhaseLockApps().apply { mAppPackageName = pkg; mPhase = phase }

    @Test
    fun deviceOwnerProviderIsChosenOnlyForADeviceOwner() {
        assertTrue(DevicePolicyController.getActivePolicy() is DeviceOwnerPolicy)

        shadowOf(dpm).setDeviceOwner(null)
        DevicePolicyController.reinitProviders()

        assertFalse(DevicePolicyController.isDeviceOwnerProvider())
        assertFalse(DevicePolicyController.getActivePolicy() is DeviceOwnerPolicy)
    }

    @Test
    fun knoxIsChosenOnSamsungButItsLicenceIsRefused() {
        shadowOf(dpm).setDeviceOwner(null)
        ShadowBuild.setManufacturer("samsung")
        DevicePolicyController.reinitProviders()
        assertTrue(DevicePolicyController.getActivePolicy() is SamsungKnoxPolicy)
        assertTrue(DevicePolicyController.needsLicenseActivation())

        val refused = java.util.concurrent.CountDownLatch(1)
        val listener = object {
            @Subscribe
            fun on(event: KnoxActivationErrorEvent) = refused.countDown()
        }
        Nuovo.instance().bus().register(listener)
        try {
            DevicePolicyController.setEnterpriseKey(
                Gson().fromJson("""{"key": "any-key"}""", NuovoEnterpriseLicenseResponse::class.java))
            waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); refused.count == 0L }
        } finally {
            Nuovo.instance().bus().unregister(listener)
        }
        assertFalse(SecurePreferences.getBoolean("is_license_activated", false))
        assertTrue(DevicePolicyController.needsLicenseActivation())
    }

    /** An installed app with a launcher activity, as the device's own apps are. */
    private fun installApp(pkg: String, category: String = Intent.CATEGORY_LAUNCHER) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(category)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    private fun enabledState(component: Class<*>) =
        context.packageManager.getComponentEnabledSetting(ComponentName(context, component))

    private fun preferredHome(): List<ComponentName> {
        val activities = ArrayList<ComponentName>()
        shadowOf(context.packageManager).getPersistentPreferredActivities(ArrayList(), activities, context.packageName)
        return activities
    }

    @Test
    fun lockHidesUnlistedAppsAndUnlockRestoresThem() {
        installApp("com.example.game")

        DevicePolicyController.lockDevice(settings(false))
        waitFor { dpm.isPackageSuspended(admin, "com.example.game") && HiddenApps.get("com.example.game") != null }
        assertFalse(dpm.isPackageSuspended(admin, context.packageName))

        DevicePolicyController.unlockDevice(settings(true))
        waitFor { !dpm.isPackageSuspended(admin, "com.example.game") && HiddenApps.get("com.example.game") == null }
    }

    @Test
    fun lockMakesNuovoLauncherTheHomeAndUnlockGivesItBack() {
        // A device with its own launcher and no default home chosen yet: home resolves to the chooser
        installApp("com.example.launcher", Intent.CATEGORY_HOME)
        shadowOf(context.packageManager).setShouldShowActivityChooser(true)
        context.packageManager.clearPackagePreferredActivities(context.packageName)

        DevicePolicyController.lockDevice(settings(false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(NuovoLauncher::class.java))

        DevicePolicyController.unlockDevice(settings(true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(NuovoLauncher::class.java))

        DevicePolicyController.setFakeLauncher(context)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(FakeLauncher::class.java))
        DevicePolicyController.removeFakeLauncher(true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(FakeLauncher::class.java))
        // Leaving the fake launcher starts the other home screen
        LauncherUtils.startDefaultLauncher()
        val home = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals("com.example.launcher", home.component!!.packageName)
    }

    @Test
    fun resetLiftsThePoliciesAndRemovesTheAdmin() {
        DevicePolicyController.lockDevice(settings(false))

        assertTrue(DevicePolicyController.resetDevice()!!.blockingFirst())

        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(dpm.isPackageSuspended(admin, "com.android.settings"))
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        assertTrue(preferredHome().isEmpty())
        assertFalse(dpm.isAdminActive(admin))
    }

    @Test
    fun recoveryOfAnUnlockedDeviceRestoresHiddenApps() {
        HiddenApps.saveHiddenApp(HiddenApps("com.example.game", 1))
        dpm.setPackagesSuspended(admin, arrayOf("com.example.game"), true)
        // The start-up recovery may have just run: recovery is throttled to one per 5 minutes.
        SecurePreferences.putValue("time_since_last_recovery_attempt", -1L)

        Nuovo.instance().recover()

        waitFor { !dpm.isPackageSuspended(admin, "com.example.game") && HiddenApps.get("com.example.game") == null }
    }

    @Test
    fun blockedMessageFallsBackToTheDefaultText() {
        DevicePolicyController.setBlockedMessage(null, true)
        assertEquals(context.getString(R.string.def_blocked_message), dpm.getShortSupportMessage(admin).toString())
        assertEquals(context.getString(R.string.def_blocked_message), dpm.getLongSupportMessage(admin).toString())

        DevicePolicyController.setBlockedMessage("", false)
        assertNull(dpm.getShortSupportMessage(admin))
    }

    @Test
    fun unknownSourcesAreAllowedAndThenSetFromSettings() {
        Nuovo.instance().database()!!.syncSettingsDao().insert(SyncSettings().apply { mDisableUnknownSources = true })

        DevicePolicyController.allowUnknownSources()
        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES))

        DevicePolicyController.applyUnknownSourcesPolicy()
        waitFor { restrictions().getBoolean(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES) }
    }

    @Test
    fun dangerousPermissionsAreGrantedToItselfLocationOnlyAfterConsent() {
        // The platform's definitions of the permissions the app requests
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        val dangerous = setOf(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION)
        for (name in requested) {
            shadowOf(context.packageManager).addPermissionInfo(PermissionInfo().apply {
                this.name = name
                protectionLevel = if (name in dangerous) PermissionInfo.PROTECTION_DANGEROUS else PermissionInfo.PROTECTION_NORMAL
            })
        }
        fun state(permission: String) = dpm.getPermissionGrantState(admin, context.packageName, permission)

        DevicePolicyController.getActivePolicy()!!.grantPermissions(context.packageName)
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, state(android.Manifest.permission.READ_PHONE_STATE))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, state(android.Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, state(android.Manifest.permission.INTERNET))

        SecurePreferences.putValue("tos_location_consent_accepted", true)
        DevicePolicyController.getActivePolicy()!!.grantPermissions(context.packageName)
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, state(android.Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun packagesAreInstalledAndUninstalledSilently() {
        val apk = java.io.File(context.cacheDir, "update.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val download = NuovoDownload().apply {
            packageName = "com.example.shop"
            filePath = apk.path
            downloadUrl = "https://downloads.invalid/shop.apk"
        }
        NuovoDownload.save(download)
        val installer = shadowOf(context.packageManager.packageInstaller)

        assertTrue(DevicePolicyController.installPackage(download, apk.path).toBlocking().first())
        assertEquals(listOf("com.example.shop"), context.packageManager.packageInstaller.allSessions.map { it.appPackageName })
        // An APK that is gone is reported as not installed
        val gone = NuovoDownload().apply {
            packageName = "com.example.maps"
            filePath = java.io.File(context.cacheDir, "gone.apk").path
            downloadUrl = "https://downloads.invalid/maps.apk"
        }
        NuovoDownload.save(gone)
        assertFalse(DevicePolicyController.installPackage(gone, gone.filePath).toBlocking().first())

        dpm.setUninstallBlocked(admin, "com.example.chat", true)
        assertTrue(DevicePolicyController.uninstallPackage("com.example.chat"))
        assertFalse(dpm.isUninstallBlocked(admin, "com.example.chat"))
        assertTrue(installer.getLastUninstalledStatusReceiver("com.example.chat") != null)
    }
}
