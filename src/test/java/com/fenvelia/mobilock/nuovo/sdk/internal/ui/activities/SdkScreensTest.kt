package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.fenvelia.mobilock.nuovo.sdk.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

/** Each SDK screen of the manifest opens with its own layout. */
@RunWith(AppTestRunner::class)
class SdkScreensTest {

    private fun <T : Activity> open(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun Activity.hasContent() =
        (findViewById<ViewGroup>(android.R.id.content)).childCount > 0

    @Test
    fun homeScreenShowsPagerNavigationAndSpeedDial() {
        val screen = open(NuovoHomeScreen::class.java)
        assertNotNull(screen.findViewById(R.id.pager))
        assertNotNull(screen.findViewById(R.id.navigation))
        assertNotNull(screen.findViewById(R.id.floating_action_button))
        assertNotNull(screen.findViewById(R.id.network_view))
    }

    @Test
    fun launchersOpenWithTheirLayouts() {
        assertTrue(open(NuovoLauncher::class.java).hasContent())
        assertTrue(open(FakeLauncher::class.java).hasContent())
    }

    @Test
    fun webviewScreenHoldsItsFragmentContainer() {
        assertNotNull(open(NUWebviewActivity::class.java).findViewById(R.id.fragment_container))
    }

    @Test
    fun messageScreensHoldTheirFragments() {
        for (type in listOf(NuovoAdditionalSetupActivity::class.java, NuovoOfflinePageActivity::class.java,
                NuovoRemindersActivity::class.java)) {
            val screen = open(type)
            val container = screen.findViewById<ViewGroup>(R.id.message_container)
            assertTrue(type.simpleName, container.childCount > 0)
        }
    }
}
