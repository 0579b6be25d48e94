package com.fenvelia.mobilock.nuovo.sdk.internal.push

import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import app.checkin.DeviceStateManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.PushRegistrationWork
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import java.util.UUID
import java.util.concurrent.Executors
import localserver.DeviceManagementServer
import me.pushy.sdk.Pushy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/** Push registration: the device's push token reaches the server with its info and is then kept. */
@RunWith(AppTestRunner::class)
class PushRegManagerTest : WithDeviceManagementServer() {

    @Test
    fun pushTokenIsSentWithTheDeviceInfoAndThenKeptUnderItsType() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-push")
        SecurePreferences.putValue(PushRegistrar.PushType.PUSHY.name, null)

        DeviceStateManager.initPushToken()
        TestDevice.waitFor("registration queued") {
            WorkManager.getInstance().getWorkInfosByTag("com.fenvelia.nuovo.PushRegistrationWork").get()
                .any { it.state == WorkInfo.State.ENQUEUED }
        }
        // WorkManager starts it 30 s (wall clock) later: run it here with the input it is queued with
        val app = RuntimeEnvironment.getApplication()
        val token = Pushy.register(app)
        val input = Data.Builder().putString("registration_id", token)
            .putString(PushRegistrationWork.getWorkNameKey(), PushRegistrationWork.getPushyAction()).build()
        val workManager = WorkManagerImpl.getInstance(app)
        PushRegistrationWork(app, WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
            0, Executors.newSingleThreadExecutor(), workManager.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor))).doWork()

        TestDevice.waitFor("token kept") { SecurePreferences.getString(PushRegistrar.PushType.PUSHY.name, "") == token }
        val sent = server.received(DeviceManagementServer.UPDATE).last().json().asJsonObject.getAsJsonObject("device")
        assertEquals(token, sent.get("pushy_token").asString)
    }
}
