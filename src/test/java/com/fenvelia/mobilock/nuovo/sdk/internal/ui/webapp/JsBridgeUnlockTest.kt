package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import testsupport.AppTestRunner

/** The web app's `nuovo` bridge: unlock by code. */
@RunWith(AppTestRunner::class)
class JsBridgeUnlockTest {

    private fun storedState() = SyncSettings.getSettingsOnCallingThread()?.currentDeviceState()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun wrongTokenIsRefusedAndAValidCodeIsAcceptedOnceThenMarkedUsed() {
        // An enrolled, locked device: the token check-in stored is what an unlock code is checked against.
        DeviceAuthToken.setToken("device-token")
        // Started with no network, so the unlock's settings sync stays queued
        TestDevice.waitFor("SDK started") { runCatching { Nuovo.instance().isDeviceSupported() }.isSuccess }
        Nuovo.instance().database()!!.syncSettingsDao().insert(SyncSettings().apply { setState(1) })
        val nuovo = shadowOf(WebAppEngine(RuntimeEnvironment.getApplication()))
            .getJavascriptInterface("nuovo") as WebAppJsInterface

        nuovo.unlock("not-the-token")
        Thread.sleep(500)
        assertEquals(1, storedState())

        assertFalse(nuovo.isCodeUsed("1234"))
        nuovo.unlockWithAutoLock("device-token", System.currentTimeMillis() + 86_400_000L, "1234")
        waitFor { storedState() == 0 && nuovo.isCodeUsed("1234") }
    }
}
