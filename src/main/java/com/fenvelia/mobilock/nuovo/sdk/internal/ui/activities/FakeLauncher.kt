/*
 * Serves as a temporary home screen, running as a LockTaskActivity, that finishes a pending
 * enrollment or hands control to the default launcher. On creation or a new intent, it replays a
 * stored provisioning intent through ManagedDeviceSuccessHandler if the device has no
 * DeviceAuthToken; otherwise it marks enrollment as not in progress and closes after five seconds.
 * Device-state callbacks for unlocked and for either lock phase switch to the default launcher
 * after two seconds. Meanwhile it consumes search, soft keys, app switch and, when it is the task
 * root, a long press of home. It posts a sticky HomeScreenResumedEvent after each resume and after
 * back.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.component.ManagedDeviceSuccessHandler
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import app.checkin.NuovoController
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.core.LauncherUtils
import app.policy.DeviceAuthToken
import app.result.HomeScreenResumedEvent
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class FakeLauncher : LockTaskActivity(), DevicePolicyController.DeviceStateListener {
    private fun processEnrollmentIntent() {
        // A stored enrollment intent is replayed only while no DeviceAuthToken exists; an enrolled
        // device skips straight to the delayed finish below.
        if (!DeviceAuthToken.hasToken()) {
            val enrolmentIntent = SecurePreferences.getEnrollmentIntent()
            if (enrolmentIntent != null) {
                val bundle =
                    SecurePreferences.getBundle("enrollment_intent_bundle")
                // The stored bundle is attached under the standard provisioning admin extras key.
                // If attaching throws, the intent is still replayed without the bundle.
                if (bundle != null) {
                    try {
                        enrolmentIntent.putExtra(
                            "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE",
                            bundle
                        )
                    } catch (t: Throwable) {
                        AppLogger.e(t, "Exception in setting bundle in intent")
                    }
                } else {
                    AppLogger.i("Not found extras in enrollment intent in fake launcher")
                }

                // Log the enrollment intent
                DeviceUtils.dumpIntent(enrolmentIntent)
                // Both stored values are cleared before the handoff, so a later onCreate or
                // onNewIntent cannot replay the same intent.
                SecurePreferences.setEnrollmentIntent(null)
                SecurePreferences.removeWithPrefix("enrollment_intent_bundle")
                AppLogger.i("Starting enrollment from FakeLauncher")
                ManagedDeviceSuccessHandler.onProvisioningComplete(
                    Nuovo.INSTANCE.context(),
                    enrolmentIntent
                )
                // Removes the fake launcher with true, then closes the task; the return skips
                // updateEnrollment and the delayed finish below.
                DevicePolicyController.removeFakeLauncher(true)
                finishAndRemoveTask()
                return
            } else {
                AppLogger.i("found null enrollmentIntent in FakeLauncher")
            }
        }

        // Only when we are not launching enrollment activity
        NuovoController.updateEnrollment(false)
        // After updateEnrollment(false) above, the activity finishes five seconds later on the
        // main thread through CompletableSchedulers.
        CompletableSchedulers.delayOnMainThread(5, TimeUnit.SECONDS, object : ActionObserver() {
            override fun runAction() {
                finish()
            }
        })
    }

    /**
     * The empty body discards any sticky NoSubscriberEvent delivered here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NoSubscriberEvent?) {
    }

    override fun onDeviceStateChanged(deviceState: DevicePolicyController.DeviceState) {
        when (deviceState) {
            // UNLOCKED and both lock phases all switch to the default launcher after a two-second
            // delay on the I/O thread; every other state is ignored.
            DevicePolicyController.DeviceState.UNLOCKED, DevicePolicyController.DeviceState.PHASE_ONE_LOCK, DevicePolicyController.DeviceState.PHASE_TWO_LOCK -> CompletableSchedulers.delayOnIoThread(
                2,
                TimeUnit.SECONDS,
                object : ActionObserver() {
                    override fun runAction() {
                        AppLogger.i("Received DEVICE_STATE # UNLOCKED event")
                        launchDefaultLauncher(this@FakeLauncher)
                    }
                })
            else -> {}
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handle the search key here
        return if (event.keyCode == KeyEvent.KEYCODE_SEARCH) {
            // A first, non-repeated press starts tracking. The matching release is consumed only
            // if tracking survived without a cancel. Any other search event falls through to
            // super.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Tell the framework to start tracking this event.
                window.decorView.keyDispatcherState.startTracking(event, this)
                return true
            } else if (event.action == KeyEvent.ACTION_UP) {
                window.decorView.keyDispatcherState.handleUpEvent(event)
                if (event.isTracking && !event.isCanceled) {
                    return true
                }
            }
            super.dispatchKeyEvent(event)
        } else super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        AppLogger.i("onDestroy Called FakeLauncher")
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AppLogger.i("onNewIntent Called FakeLauncher")
        processEnrollmentIntent()
    }

    override fun onPause() {
        AppLogger.i("onPause Called FakeLauncher")
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        AppLogger.i("onPostResume Called FakeLauncher")
        // Posted sticky, so a subscriber that registers later still receives the latest resume.
        Nuovo.instance().bus().postSticky(HomeScreenResumedEvent())
    }

    override fun onResume() {
        super.onResume()
        AppLogger.i("onResume Called FakeLauncher")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.nuovo_fake_launcher)
        policyListener = this
        AppLogger.i("onCreate Called FakeLauncher")
        processEnrollmentIntent()
    }

    public override fun onSearchRequested(): Boolean {
        return false
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        Nuovo.instance().bus().postSticky(HomeScreenResumedEvent())
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes these four key codes, so they never reach super.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT
            || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT
            || keyCode == KeyEvent.KEYCODE_SEARCH
            || keyCode == KeyEvent.KEYCODE_APP_SWITCH
        ) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    public override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // A long press of home is consumed only while this activity is the task root; otherwise
        // false is returned.
        return keyCode == KeyEvent.KEYCODE_HOME && isTaskRoot
    }

    companion object {
        @JvmStatic
        fun launchDefaultLauncher(fakeLauncher: FakeLauncher) {
            // Removes the fake launcher, starts the default launcher, then finishes this instance;
            // the state callback above calls this from the I/O thread.
            DevicePolicyController.removeFakeLauncher(true)
            AppLogger.i("Launching default launcher from FakeLauncher")
            LauncherUtils.startDefaultLauncher()
            fakeLauncher.finish()
        }
    }
}
