/*
 * Launcher activity built on the lock task base. Each resume, after bus registration, and each
 * back press post a sticky HomeScreenResumedEvent. When nothing subscribes to that event, EventBus
 * posts a NoSubscriberEvent, which this activity turns into a launch, as it also does for any
 * ResumeEvent. A launch uses the enrollment lock intent, or enables and opens NuovoHomeScreen when
 * there is none, and is gated by a flag that all instances share through the companion. Search,
 * soft key and app switch presses are consumed.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import app.result.HomeScreenResumedEvent
import app.result.ResumeEvent
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NuovoLauncher : LockTaskActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // allowLaunch lives in the companion and is shared by all instances, so each new launcher
        // undoes an earlier setLauncherActive(false).
        allowLaunch = true
        setContentView(R.layout.nuovo_launcher)
    }

    /**
     * Posted after onResume, so this activity is already registered with the bus when the matching
     * NoSubscriberEvent arrives.
     */
    override fun onPostResume() {
        super.onPostResume()
        Nuovo.instance().bus().postSticky(HomeScreenResumedEvent())
    }

    /**
     * Returning false keeps the search UI from opening.
     */
    override fun onSearchRequested() = false

    override fun onBackPressed() {
        super.onBackPressed()
        // Posted whether or not super.onBackPressed finished the activity.
        Nuovo.instance().bus().postSticky(HomeScreenResumedEvent())
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // For the search key, the first down press starts tracking and is consumed, repeats go to
        // super, and the up event of a tracked, uncanceled press is consumed.
        if (event.keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) {
                    // Detected key pressed...start tracking it...
                    val state = window.decorView.keyDispatcherState
                    state.startTracking(event, this)
                    return true
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                val state = window.decorView.keyDispatcherState
                state.handleUpEvent(event)
                if (event.isTracking && !event.isCanceled) {
                    // A tracked press is consumed here
                    return true
                }
            }
            return super.dispatchKeyEvent(event)
        } else {
            return super.dispatchKeyEvent(event)
        }
    }

    /**
     * Returning true marks these keys as handled, so their default action is skipped.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_SOFT_RIGHT,
            KeyEvent.KEYCODE_SOFT_LEFT,
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_APP_SWITCH -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * A long home press counts as handled only when this activity is the root of its task.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_HOME && isTaskRoot
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(noSubscribersEvent: NoSubscriberEvent) {
        try {
            // Only an unhandled home-screen-resumed event leads to a launch
            noSubscribersEvent.originalEvent as HomeScreenResumedEvent
            launchHomeScreen()
        } catch (e: Exception) {
            AppLogger.w("Exception while receiving no subscription event")
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    internal fun onMessageEvent(resumeEvent: ResumeEvent?) {
        // Any ResumeEvent, even null, triggers a launch without its content being checked.
        launchHomeScreen()
    }

    companion object {
        /**
         * Shared by every instance. setLauncherActive(false) blocks launches until the next
         * onCreate resets it to true.
         */
        private var allowLaunch = true
        @JvmStatic
        fun setLauncherActive(allowLaunch: Boolean) {
            Companion.allowLaunch = allowLaunch
        }
    }

    private fun launchHomeScreen() {
        try {
            // When false, nothing starts and the call returns silently.
            if (allowLaunch) {
                var completeNuovoPayLaunchActivityIntent =
                        EnrollmentUi.getLockIntent()

                // Without a lock intent, the fallback component is enabled first, since a disabled
                // activity cannot be started, and it is given FLAG_ACTIVITY_NEW_TASK. A lock
                // intent starts with whatever flags it already carries.
                if (completeNuovoPayLaunchActivityIntent == null) {
                    // No lock intent available, fall back to the SDK home screen
                    DeviceUtils.setComponentEnabled(
                            this,
                            true,
                            NuovoHomeScreen::class.java
                    )
                    completeNuovoPayLaunchActivityIntent = Intent(
                            this,
                            NuovoHomeScreen::class.java
                    )
                    completeNuovoPayLaunchActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(completeNuovoPayLaunchActivityIntent)
            }
        } catch (e: Exception) {
            // Start failures, such as no matching activity, are logged and not rethrown.
            AppLogger.w("Exception while starting HomeScreen %s", e)
        }

    }
}
