package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.UserManager
import app.result.KnoxActivationErrorEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseResponse
import com.google.gson.Gson
import org.greenrobot.eventbus.Subscribe
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** Lock, unlock and phase locks applied through the device-owner provider. */
@RunWith(AppTestRunner::class)
class DevicePolicyControllerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = AdminHelper.getAdminComponent()

    @Before
    fun makeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(dpm).setActiveAdmin(admin)
        for (pkg in listOf("com.android.settings", "com.example.game", "com.example.chat")) {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        // The controller is one object per process; this app's device-policy service and context
        // are handed to it as after provisioning (ProvisioningComplianceActivity re-inits it too).
        rebind("adminPolicyManager", dpm)
        rebind("context", context)
        DevicePolicyController.setDevicePolicyManager(dpm)
        DevicePolicyController.reinitProviders()
    }

    private fun rebind(name: String, value: Any) {
        val field = DevicePolicyController::class.java.getDeclaredField(name)
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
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
        waitFor { Nuovo.instance().database() != null }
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
}
