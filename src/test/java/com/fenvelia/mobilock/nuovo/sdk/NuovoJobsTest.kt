package com.fenvelia.mobilock.nuovo.sdk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.PersistableBundle
import app.checkin.CheckInHandler
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.component.ManagedDeviceSuccessHandler
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NUWebviewActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.ProvisioningComplianceActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import localserver.DeviceManagementServer
import mx.dranevio.mx.NuovoLibEventListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

/** The rest of the SDK's public jobs, called on Nuovo as the app calls them, against the device-management stand-in. */
@RunWith(AppTestRunner::class)
class NuovoJobsTest : WithDeviceManagementServer() {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val nuovo get() = Nuovo.instance()

    @Before
    fun setUp() {
        TestDevice.ready()
        NuovoLibEventListener.add(recorder)
        val bus = nuovo.bus()
        if (!bus.isRegistered(CheckInHandler)) bus.register(CheckInHandler)
    }

    @After
    fun tearDown() {
        NuovoLibEventListener.remove(recorder)
        EnrollmentUi.setContext(null)
        recorder.statuses.clear()
        server.eulaUrl = ""
    }

    @Test
    fun deviceInfoIsFilledFromTheDevice() {
        ShadowBuild.setManufacturer("Motorola")
        ShadowBuild.setModel("moto g54")

        val info = nuovo.getDeviceInfo()

        assertEquals("Motorola", info.make)
        assertEquals("moto g54", info.model)
        assertEquals("Android", info.os)
        assertTrue(info.screenWidth > 0 && info.screenHeight > 0)
    }

    @Test
    fun phoneIsLaunchedAndANumberDialledTrimmed() {
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Main")
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(dialer)
        packages.addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        for (action in listOf(Intent.ACTION_DIAL, Intent.ACTION_CALL)) {
            packages.addIntentFilterForActivity(dialer, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }

        assertTrue(nuovo.launchPhone())
        assertEquals(dialer, shadowOf(app).nextStartedActivity.component)

        assertTrue(nuovo.dialPhone(" 555 123\n"))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:555 123", call.data.toString())
        assertFalse(nuovo.dialPhone(""))
    }

    @Test
    fun dialWithNoPhoneAppReportsNoCall() {
        assertFalse(nuovo.dialPhone("5551234"))
    }

    @Test
    fun eulaFromTheCheckInIsShownUntilAccepted() {
        server.eulaUrl = server.baseUrl + "eula?lang=es"
        becomeDeviceOwner()
        nuovo.enrollDevice(app, "CODE-EULA")
        TestDevice.waitFor("enrolled") { EnrollmentStatus.ENROLLED.code() in recorder.statuses }
        assertFalse(nuovo.isEULAAccepted())

        nuovo.showEULA()

        val shown = shadowOf(app).nextStartedActivity
        assertEquals(NUWebviewActivity::class.java.name, shown.component?.className)
        assertEquals(server.eulaUrl, shown.getStringExtra("url"))
    }

    @Test
    fun refreshSyncsTheSettingsOnceInFiveMinutes() {
        enrolled()
        val before = server.received(DeviceManagementServer.SETTINGS).size

        // The sync is scheduled 15 s on, on the io scheduler: that clock is run forward here.
        val clock = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { clock }
        try {
            assertTrue(nuovo.refresh())
            assertFalse(nuovo.refresh())
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        clock.advanceTimeBy(15, TimeUnit.SECONDS)

        TestDevice.waitFor("settings synced") { server.received(DeviceManagementServer.SETTINGS).size > before }
    }

    @Test
    fun refreshAndLogUploadAreRefusedBeforeEnrollment() {
        assertFalse(nuovo.refresh())
        assertFalse(nuovo.uploadLogs())
        assertFalse(nuovo.activateKnoxLicense())
    }

    @Test
    fun uploadLogsSendsTheLogFilesOnceInTenMinutes() {
        enrolled()

        assertTrue(nuovo.uploadLogs())
        assertFalse(nuovo.uploadLogs())

        TestDevice.waitFor("logs uploaded") { server.received(DeviceManagementServer.LOGS).isNotEmpty() }
    }

    @Test
    fun resetClearsTheEnrollment() {
        enrolled()

        nuovo.reset()

        TestDevice.waitFor("reset") { EnrollmentStatus.DEVICE_DELETED.code() in recorder.statuses && !DeviceAuthToken.hasToken() }
        assertFalse(nuovo.isEnrolled())
        assertFalse(nuovo.isLocked())
    }

    @Test
    fun zeroTouchProvisioningEnrollsWithTheQrToken() {
        becomeDeviceOwner()
        assertFalse(nuovo.canAutoEnroll())
        val extras = PersistableBundle().apply {
            putString("management_server", server.baseUrl + "enroll?c=QR-TOKEN-7")
        }
        ManagedDeviceSuccessHandler.onProvisioningComplete(app,
            Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
        assertTrue(nuovo.canAutoEnroll())

        nuovo.autoEnrollDevice(app)

        TestDevice.waitFor("enrolled") { EnrollmentStatus.ENROLLED.code() in recorder.statuses }
        assertEquals("QR-TOKEN-7", server.received(DeviceManagementServer.SIGN_IN).last().json().asJsonObject.get("key").asString)
        assertTrue(nuovo.isEnrolled())
    }

    @Test
    fun provisioningKeepsEveryAdminExtraForTheEnrollment() {
        val extras = PersistableBundle().apply {
            putString("management_server", server.baseUrl + "enroll?c=QR-TOKEN-8")
            putDouble("store_latitude", 19.4326)
            putIntArray("allowed_hours", intArrayOf(8, 20))
            putStringArray("support_numbers", arrayOf("5550100", "5550199"))
        }
        Robolectric.buildActivity(ProvisioningComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup()

        val kept = SecurePreferences.getBundle("enrollment_intent_bundle")!!
        assertEquals(19.4326, kept.getDouble("store_latitude"), 0.0)
        assertArrayEquals(intArrayOf(8, 20), kept.getIntArray("allowed_hours"))
        assertArrayEquals(arrayOf("5550100", "5550199"), kept.getStringArray("support_numbers"))
    }

    private fun enrolled() {
        DeviceAuthToken.setToken("token-jobs")
        SecurePreferences.putValue("nu_is_enrolled", true)
    }

    private fun becomeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminHelper.getAdminComponent())
    }

    companion object {
        private val recorder = NuovoTest.Recorder()
    }
}
