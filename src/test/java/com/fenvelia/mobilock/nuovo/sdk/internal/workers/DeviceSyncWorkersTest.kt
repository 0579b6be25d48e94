package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.Manifest
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.policy.DeviceAuthToken
import app.result.KnoxActivationErrorEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * The device's own syncs with the server, each through the call the app schedules it with:
 * device info, device properties, lock-screen settings, the Knox licence key and activation status.
 */
@RunWith(AppTestRunner::class)
class DeviceSyncWorkersTest : WithDeviceManagementServer() {

    @Before
    fun setUp() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-sync")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @Test
    fun deviceInfoIsSentAndUnchangedInfoOnlyWhenForced() {
        val before = server.received(DeviceManagementServer.UPDATE).size
        DeviceInfoWork.schedule(false)
        TestDevice.waitFor("device info sent") { server.received(DeviceManagementServer.UPDATE).size == before + 1 }
        val device = server.received(DeviceManagementServer.UPDATE).last().json().asJsonObject.getAsJsonObject("device")
        assertEquals(Build.MODEL, device.get("model").asString)
        waitForUnique(DeviceInfoWork.TAG, WorkInfo.State.SUCCEEDED)
        assertNotNull(SecurePreferences.getString("key_device_info_data", null))

        DeviceInfoWork.schedule(false)
        waitForUnique(DeviceInfoWork.TAG, WorkInfo.State.SUCCEEDED)
        assertEquals(before + 1, server.received(DeviceManagementServer.UPDATE).size)

        DeviceInfoWork.schedule(true)
        TestDevice.waitFor("forced device info sent") { server.received(DeviceManagementServer.UPDATE).size == before + 2 }
    }

    @Test
    fun devicePropertiesAreFetchedAndStored() {
        server.metaData = """{"plan":"12 months"}"""
        DevicePropertiesWorker.schedule()
        TestDevice.waitFor("properties stored") {
            Nuovo.instance().database()!!.devicePropertiesDao().get()?.metaData == server.metaData
        }
        assertEquals(server.deviceId, Nuovo.instance().database()!!.devicePropertiesDao().get()!!.deviceId)
    }

    @Test
    fun lockScreenSettingsAreFetchedAfterTheirDelayAndKept() {
        server.homePageSettings = """{"title":"Pago pendiente"}"""
        // The sync waits 15 s on the io scheduler: let a test clock stand for it
        val clock = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { clock }
        try {
            LockScreenSettingsWorker.enqueue()
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        TestDevice.waitFor("lock-screen settings kept") { SyncSettings.lockScreenSettings() == server.homePageSettings }
    }

    @Test
    fun refusedLicenceKeyFailsWithoutRetryAndTellsTheApp() {
        Nuovo.instance().bus().removeStickyEvent(KnoxActivationErrorEvent::class.java)
        SecurePreferences.putValue("license_activation_time", -1L)
        DevicePolicyController.scheduleLicenseActivation()
        var work: WorkInfo? = null
        TestDevice.waitFor("licence work failed") {
            work = WorkManager.getInstance().getWorkInfosByTag("ELMGetLicenseKey").get().singleOrNull()
            work?.state == WorkInfo.State.FAILED
        }
        assertEquals(1, work!!.runAttemptCount)
        assertNotNull(Nuovo.instance().bus().getStickyEvent(KnoxActivationErrorEvent::class.java))
        assertFalse(SecurePreferences.getBoolean("is_license_activated", false))

        // A second ask within the hour sends nothing
        DevicePolicyController.scheduleLicenseActivation()
        assertEquals(1, WorkManager.getInstance().getWorkInfosByTag("ELMGetLicenseKey").get().size)
        assertEquals(1, server.received(DeviceManagementServer.LICENCE_KEY).size)
    }

    @Test
    fun activationStatusIsReportedForThisDevice() {
        ELMSyncActivationStatus.notifyActivation()
        TestDevice.waitFor("activation reported") { server.received(DeviceManagementServer.SDK_ACTIVATION).isNotEmpty() }
        assertEquals("/api/v2/devices/a1b2c3d4e5f60718/sdk_activation.json",
            server.received(DeviceManagementServer.SDK_ACTIVATION).single().path)
    }

    private fun waitForUnique(name: String, state: WorkInfo.State) = TestDevice.waitFor("$name $state") {
        WorkManager.getInstance().getWorkInfosForUniqueWork(name).get().lastOrNull()?.state == state
    }
}
