package com.fenvelia.mobilock.nuovo.sdk

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkManager
import app.build.SdkAlreadyInitialisedException
import app.checkin.CheckInHandler
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoPingAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PendingPushManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.CheckInWorker
import localserver.DeviceManagementServer
import mx.dranevio.mx.NuovoLibEventListener
import mx.dranevio.mx.SampleApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's jobs through its public entry, as SampleApp starts it, against the device-management stand-in. */
@RunWith(AppTestRunner::class)
class NuovoTest : WithDeviceManagementServer() {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every device has one; Robolectric's has none.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        NuovoLibEventListener.add(recorder)
        waitFor { app in recorder.initialisedFor }
        // The check-in handler lives as long as the process, as on a device; it joins this app's bus.
        val bus = Nuovo.instance().bus()
        if (!bus.isRegistered(CheckInHandler)) bus.register(CheckInHandler)
    }

    @After
    fun tearDown() {
        NuovoLibEventListener.remove(recorder)
        // The SDK's dialogs outlive this test's window otherwise.
        EnrollmentUi.setContext(null)
        recorder.statuses.clear()
        recorder.reminders.clear()
        server.failing.clear()
    }

    @Test
    fun initReachesTheListener() {
        assertTrue(app in recorder.initialisedFor)
        assertTrue(Nuovo.instance().isDeviceSupported())
    }

    @Test
    fun enrollmentByCodeReachesEnrolled() {
        becomeDeviceOwner()

        Nuovo.instance().enrollDevice(app, "CODE-1")

        waitFor { EnrollmentStatus.ENROLLED.code() in recorder.statuses }
        assertEquals("CODE-1", server.enrollmentCode)
        assertTrue(Nuovo.instance().isEnrolled())
        assertEquals(server.token, DeviceAuthToken.getToken())
    }

    @Test
    fun enrollmentFailsWithTheServersCode() {
        becomeDeviceOwner()
        server.failing[DeviceManagementServer.SIGN_IN] = 500

        Nuovo.instance().enrollDevice(app, "CODE-2")

        // The failure is reported, then the app's enrollment data is reset.
        waitFor { 500 in recorder.statuses && SecurePreferences.getString("enrollment_code") == null }
        assertFalse(Nuovo.instance().isEnrolled())
    }

    @Test
    fun pushCommandIsPulledDispatchedAndAcknowledged() {
        val jobId = server.queueMessage("Pay today")

        // What the SDK's interceptor calls when an answer announces pending jobs.
        PendingPushManager.INSTANCE.fetchPendingPushes()

        waitFor { jobId in server.acknowledged }
        assertEquals("Pay today", recorder.reminders.single().content())
    }

    @Test
    fun pingAlarmReachesTheServer() {
        val before = server.received(DeviceManagementServer.PING).size

        NuovoPingAlarm.scheduleAlarm()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.peekNextScheduledAlarm()!!.operation!!.send()

        waitFor { server.received(DeviceManagementServer.PING).size > before }
    }

    @Test
    fun pingAlarmRetriesWhenTheServerFails() {
        server.failing[DeviceManagementServer.PING] = 503
        val before = server.received(DeviceManagementServer.PING).size

        NuovoPingAlarm.scheduleAlarm()
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()

        // The retry follows 2 s after the first answer.
        waitFor { server.received(DeviceManagementServer.PING).size >= before + 2 }
    }

    // ---- rules the jobs rest on ----

    @Test(expected = SdkAlreadyInitialisedException::class)
    fun secondInitIsRefused() {
        Nuovo.instance().init(NuovoConfiguration.Builder().eventListener(NuovoLibEventListener).build())
    }

    @Test
    fun emptyCodeStartsNoCheckIn() {
        Nuovo.instance().enrollDevice(app, "")

        assertTrue(recorder.statuses.toString(), recorder.statuses.isEmpty())
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(CheckInWorker.TAG).get().isEmpty())
    }

    @Test
    fun enrolledDeviceIsNotCheckedInAgain() {
        becomeDeviceOwner()
        DeviceAuthToken.setToken("token-1")
        SecurePreferences.putValue("nu_is_enrolled", true)
        val signIns = server.received(DeviceManagementServer.SIGN_IN).size

        Nuovo.instance().enrollDevice(app, "CODE-4")

        assertEquals(listOf(EnrollmentStatus.ENROLLED.code()), recorder.statuses)
        assertEquals(signIns, server.received(DeviceManagementServer.SIGN_IN).size)
    }

    @Test
    fun confirmCheckInErrorFailsWithItsCode() {
        becomeDeviceOwner()
        server.failing[DeviceManagementServer.CONFIRM_CHECKIN] = 503

        Nuovo.instance().enrollDevice(app, "CODE-5")

        waitFor { 503 in recorder.statuses && !DeviceAuthToken.hasToken() }
        assertFalse(Nuovo.instance().isEnrolled())
    }

    @Test
    fun deleteDeviceCommandClearsTheEnrollment() {
        DeviceAuthToken.setToken("token-2")
        SecurePreferences.putValue("nu_is_enrolled", true)
        val jobId = server.queueCommand("nuovo.delete_device")

        PendingPushManager.INSTANCE.fetchPendingPushes()

        waitFor { jobId in server.acknowledged && !DeviceAuthToken.hasToken() }
        assertTrue(EnrollmentStatus.DEVICE_DELETED.code() in recorder.statuses)
        assertFalse(Nuovo.instance().isEnrolled())
    }

    private fun becomeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminHelper.getAdminComponent())
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; statuses ${recorder.statuses}, server got ${server.received}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The app's listener, as MainActivity registers one with NuovoLibEventListener. */
    class Recorder : NuovoEventListener {
        val initialisedFor: MutableList<Context> = CopyOnWriteArrayList()
        val statuses: MutableList<Int> = CopyOnWriteArrayList()
        val reminders: MutableList<Message> = CopyOnWriteArrayList()

        override fun onDeviceLocked(): Intent? = null
        override fun onDeviceUnLocked() {}
        override fun onEnrollmentStatusUpdated(enrollmentStatus: EnrollmentStatus): Boolean {
            statuses.add(enrollmentStatus.code())
            return false
        }
        override fun onLibraryInitialised() {
            initialisedFor.add(Nuovo.instance().context())
        }
        override fun postNewReminder(message: Message): Boolean = reminders.add(message)
    }

    companion object {
        private val recorder = Recorder()
    }
}
