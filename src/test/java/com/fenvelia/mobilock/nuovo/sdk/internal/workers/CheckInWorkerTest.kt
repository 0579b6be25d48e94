package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * Check-in (CheckInWorker -> users/sign_in) run by WorkManager against the server stand-in.
 */
@RunWith(AppTestRunner::class)
class CheckInWorkerTest : WithDeviceManagementServer() {

    @Before
    fun setUp() {
        server.failing.clear()
        server.deviceState = DeviceManagementServer.UNLOCKED
        TestDevice.ready()
    }

    @Test
    fun checkInSendsTheEnrollmentCodeAndStoresTheToken() {
        SecurePreferences.putValue("enrollment_code", "CODE-42")

        CheckInWorker.schedule()

        TestDevice.waitFor("token stored") { DeviceAuthToken.hasToken() }
        assertEquals(server.token, DeviceAuthToken.getToken())
        assertEquals("CODE-42", server.enrollmentCode)
        // The code is used once
        assertEquals("", SecurePreferences.getString("enrollment_code", "x"))
    }
}
