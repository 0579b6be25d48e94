package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * Settings sync (SyncSettingsWorker -> SyncSettingsManager -> DeviceStateManager) and the
 * error rules of AbstractWorker.resultForError, run by WorkManager against the server stand-in.
 */
@RunWith(AppTestRunner::class)
class SyncSettingsWorkerTest : WithDeviceManagementServer() {

    @Before
    fun setUp() {
        server.failing.clear()
        server.deviceState = DeviceManagementServer.UNLOCKED
        TestDevice.ready()
    }

    @Test
    fun settingsSyncLocksWhenServerSaysLockedAndUnlocksWhenUnlocked() {
        server.deviceState = DeviceManagementServer.LOCKED
        SyncSettingsWorker.enqueue()
        TestDevice.waitFor("device locked") { Nuovo.instance().isLocked() }
        assertEquals(1, SecurePreferences.getInt("current_device_state", -1))

        server.deviceState = DeviceManagementServer.UNLOCKED
        SyncSettingsWorker.enqueue()
        TestDevice.waitFor("device unlocked") { !Nuovo.instance().isLocked() }
        assertEquals(0, SecurePreferences.getInt("current_device_state", -1))
    }

    @Test
    fun serverErrorIsRetriedOnceForbiddenFailsAndUnauthorisedIsADeathOrder() {
        server.failing[DeviceManagementServer.SETTINGS] = 500
        SyncSettingsWorker.enqueue()
        // First attempt of a 500: retry (back to ENQUEUED with one attempt counted)
        val retried = waitForWork { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        WorkManager.getInstance().cancelWorkById(retried.id).result.get()

        server.failing[DeviceManagementServer.SETTINGS] = 403
        SyncSettingsWorker.enqueue()
        waitForWork { it.state == WorkInfo.State.FAILED }
        assertFalse(SecurePreferences.getBoolean("nu_is_locked"))

        DeviceAuthToken.setToken("token-before-death-order")
        server.failing[DeviceManagementServer.SETTINGS] = 401
        SyncSettingsWorker.enqueue()
        TestDevice.waitFor("device reset on 401") { !DeviceAuthToken.hasToken() }
    }

    @Test
    fun lockReportIsSentWithTheSyncAndClearedAfterSuccess() {
        SyncSettingsWorker.enqueue(0, "admin_lock")
        TestDevice.waitFor("pending lock state cleared") { SecurePreferences.getInt(SyncSettingsWorker.KEY_LOCK_STATE, -1) == -1 }
        val device = server.received(DeviceManagementServer.SETTINGS_WITH_STATE).last().json()
            .asJsonObject.getAsJsonObject("device")
        assertEquals("admin_lock", device.get("device_state_reason").asString)
        assertTrue(SecurePreferences.getBoolean("key_sync_sim_swap_lock_status"))
        // The report's answer, the lock the server now keeps, is stored but not applied
        assertTrue(SyncSettings.getSettingsOnCallingThread()!!.isLocked)
        assertFalse(Nuovo.instance().isLocked())
    }

    private fun waitForWork(predicate: (WorkInfo) -> Boolean): WorkInfo {
        var found: WorkInfo? = null
        TestDevice.waitFor("work state") {
            found = WorkManager.getInstance().getWorkInfosByTag(SyncSettingsWorker::class.java.name).get()
                .firstOrNull { !it.state.isFinished || it.state == WorkInfo.State.FAILED }?.takeIf(predicate)
            found != null
        }
        return found!!
    }

}
