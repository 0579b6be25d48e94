package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PendingPushManager
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.UploadLogFiles
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/** The jobs of CommandDispatcher's table, pulled from the stand-in as pushes announce them, each reaching its handler's effect. */
@RunWith(AppTestRunner::class)
class CommandDispatcherTest : WithDeviceManagementServer() {

    @Before
    fun setUp() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-commands")
        SecurePreferences.putValue("nu_is_enrolled", true)
        server.deviceState = DeviceManagementServer.UNLOCKED
    }

    private fun pull(jobId: Long) {
        PendingPushManager.INSTANCE.fetchPendingPushes()
        TestDevice.waitFor("job $jobId acknowledged") { jobId in server.acknowledged }
    }

    @Test
    fun settingsChangedAppliesTheSettingsItCarries() {
        server.deviceState = DeviceManagementServer.LOCKED
        server.lockScreenMessage = "Pague su cuota"

        pull(server.queueSettingsChanged())

        TestDevice.waitFor("device locked") { Nuovo.instance().isLocked() }
        assertEquals("Pague su cuota", Nuovo.instance().database()!!.syncSettingsDao().loadSettings().blockingGet()!!.mLockScreenMessage)
    }

    @Test
    fun awakePingsTheServer() {
        val before = server.received(DeviceManagementServer.PING).size

        pull(server.queueCommand("nuovo.awake"))

        TestDevice.waitFor("ping") { server.received(DeviceManagementServer.PING).size > before }
    }

    @Test
    fun uploadLogsSendsTheLogFiles() {
        pull(server.queueCommand("nuovo.upload_logs"))

        TestDevice.waitFor("logs uploaded") { server.received(DeviceManagementServer.LOGS).isNotEmpty() }
    }

    @Test
    fun failedLogUploadIsRetried() {
        server.failing[DeviceManagementServer.LOGS] = 500
        try {
            pull(server.queueCommand("nuovo.upload_logs"))

            TestDevice.waitFor("upload retried") {
                WorkManager.getInstance().getWorkInfosForUniqueWork(UploadLogFiles.LOG_UPLOAD_WORK_TAG).get()
                    .any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount >= 1 }
            }
        } finally {
            server.failing.remove(DeviceManagementServer.LOGS)
        }
    }

    @Test
    fun devicePropertiesChangedReachesTheDeviceInfo() {
        server.deviceId = 4711
        server.metaData = """{"plan":"12 meses"}"""

        pull(server.queueCommand("nuovo.device_properties_changed"))

        TestDevice.waitFor("properties fetched") { Nuovo.instance().getDeviceInfo().deviceId == 4711 }
        assertEquals("12 meses", Nuovo.instance().getDeviceInfo().metaData!!["plan"])
    }
}
