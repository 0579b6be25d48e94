package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import localserver.DeviceManagementServer
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * SIM-swap rule (SimStateChangeReceiver -> SyncSettingsTrigger -> SimSwapCheckObserver ->
 * SimStateHelper) with the IMSI of the inserted SIM changed through Robolectric's telephony.
 */
@RunWith(AppTestRunner::class)
class SimSwapCheckObserverTest : WithDeviceManagementServer() {

    @Test
    fun changedImsiLocksTheDeviceUntilTheFirstSimIsBack() {
        val app = RuntimeEnvironment.getApplication()
        TestDevice.ready()
        DeviceAuthToken.setToken("checked-in")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo())
        val telephony = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(7, telephony)
        shadowOf(telephony).setSubscriberId(MAPPED_IMSI)

        server.settings["lock_on_sim_change"] = true
        server.settings["mapped_imsi"] = listOf(MAPPED_IMSI)
        SyncSettingsWorker.enqueue()
        TestDevice.waitFor("rule stored") { SyncSettings.getSettingsOnCallingThread()?.isLockOnSimSwap == true }
        Thread.sleep(1000) // the check runs after the sync too (debounced)
        assertFalse(Nuovo.instance().isLocked())

        shadowOf(telephony).setSubscriberId("334020999999999")
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))

        TestDevice.waitFor("locked on SIM swap") { Nuovo.instance().isLocked() }
        TestDevice.waitFor("server told of the SIM swap lock") {
            server.received(DeviceManagementServer.SETTINGS_WITH_STATE).any { it.body.contains("sim_swap_lock") }
        }
        TestDevice.waitFor("lock report's answer stored") { SecurePreferences.getInt(SyncSettingsWorker.KEY_LOCK_STATE, -1) == -1 }

        // The first SIM back lifts the SIM-swap lock, and the server's answer to the unlock report keeps it lifted
        shadowOf(telephony).setSubscriberId(MAPPED_IMSI)
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        TestDevice.waitFor("unlocked with the first SIM back") { !Nuovo.instance().isLocked() }
        TestDevice.waitFor("server told of the SIM swap unlock") {
            server.received(DeviceManagementServer.SETTINGS_WITH_STATE).any { it.body.contains("sim_swap_unlock") }
        }
        TestDevice.waitFor("unlock report's answer stored") { SecurePreferences.getInt(SyncSettingsWorker.KEY_LOCK_STATE, -1) == -1 }
        assertFalse(SyncSettings.getSettingsOnCallingThread()!!.isLocked)
    }

    companion object {
        private const val MAPPED_IMSI = "334020000000001"
    }
}
