package valtalor

import android.net.ConnectivityManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import org.junit.Assert.assertFalse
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
    fun offlineOnlyLockIsLiftedOnceOnline() {
        val schedule = ValtaLor().apply { mLockOnlyOffline = true }
        assertFalse(ValtaLorManager.isLockRequired(schedule))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        assertTrue(ValtaLorManager.isLockRequired(schedule))
    }
}
