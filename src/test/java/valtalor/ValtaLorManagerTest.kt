package valtalor

import android.app.AlarmManager
import android.net.ConnectivityManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import org.junit.Assert.assertEquals
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class ValtaLorManagerTest {

    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun scheduleLocksOnItsFirstLockDateAndNotBefore() {
        val tomorrow = ValtaLor().apply { mFirstLockDateInMillis = System.currentTimeMillis() + day }
        val today = ValtaLor().apply { mFirstLockDateInMillis = System.currentTimeMillis() }

        assertFalse(ValtaLorManager.shouldLock(tomorrow))
        assertTrue(ValtaLorManager.shouldLock(today))
    }

    @Test
    fun scheduleIsStoredAgainAfterItWasCleared() {
        TestDevice.ready()
        ValtaLorManager.applySchedule(null)

        ValtaLorManager.applySchedule(ValtaLor().apply { mFirstLockDateInMillis = System.currentTimeMillis() + day })

        assertNotNull(ValtaLor.loadOnSameThread())
    }

    @Test
    fun offlineOnlyLockIsLiftedOnceOnline() {
        val schedule = ValtaLor().apply { mLockOnlyOffline = true }
        assertFalse(ValtaLorManager.isLockRequired(schedule))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        assertTrue(ValtaLorManager.isLockRequired(schedule))
    }

    @Test
    fun appliedScheduleLocksTheDeviceWhenItsAlarmFiresOnTheFirstLockDate() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-1")
        SyncSettings.save(SyncSettings().apply { mDeviceState = SyncSettings.UNLOCK_DEVICE })

        ValtaLorManager.applySchedule(ValtaLor().apply { mFirstLockDateInMillis = System.currentTimeMillis() - 60_000 })
        val alarm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        alarm!!.operation!!.send()

        TestDevice.waitFor("the scheduled lock") { SyncSettings.getSettingsOnCallingThread()?.isLocked == true }
        assertEquals(LockEvent.SCHEDULER_LOCK.tag, SyncSettings.getSettingsOnCallingThread()!!.reason)
    }
}
