package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import localserver.DeviceManagementServer
import mx.dranevio.mx.SampleApp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import testsupport.AppTestRunner

/**
 * Check-in (CheckInWorker -> users/sign_in) run by WorkManager against the server stand-in.
 */
@RunWith(AppTestRunner::class)
// The JDK's TLS serves the stand-in; Robolectric's Conscrypt breaks its EC set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
class CheckInWorkerTest {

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


    companion object {
        private lateinit var server: DeviceManagementServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = DeviceManagementServer().start()
            System.setProperty(SampleApp.SERVER_URL, server.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            System.clearProperty(SampleApp.SERVER_URL)
            server.close()
        }
    }
}
