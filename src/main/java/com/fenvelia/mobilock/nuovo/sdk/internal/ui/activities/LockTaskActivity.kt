/*
 * Ties Android lock task mode and the requested screen orientation to the activity lifecycle for
 * subclasses. onCreate reads the lock_task_on_resume meta-data flag and clears sticky events.
 * onResume registers with the SDK event bus, adds policyListener, and starts lock task when the
 * flag is set, admin is active, the keyguard is not restricted and lock task is not already
 * locked. onPause removes the listener and leaves lock task only under a restricted keyguard, and
 * onDestroy unregisters and stops lock task. Sticky BooleanResult events stop lock task and finish
 * the activity, while sticky SyncSettingsHolder events reach onSettingsUpdated.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import app.core.StickyEvents
import app.result.BooleanResult
import app.result.SyncSettingsHolder
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController.DeviceState
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController.DeviceStateListener
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base activity that handles lock task mode and screen orientation.
 */
abstract class LockTaskActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from meta-data. Any value other than "0" enables it, and a missing key
     * or missing meta-data falls back to "0", which leaves it false.
     */
    private var lockTaskOnResume = false

    /**
     * Added in onResume and removed in onPause using whatever object it holds at that moment, so
     * assign it only while the activity is paused.
     */
    var policyListener: DeviceStateListener = NoOpPolicyListener()

    /**
     * Created with the activity, so delayed orientation updates run on the thread that constructed
     * it, normally the main thread.
     */
    private val handler = Handler()
    /**
     * Delay in milliseconds that updateOrientation uses when immediate is false.
     */
    protected val orientationDelay = 500
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On tablets the orientation starts unlocked. On other devices it is left to the manifest
        // or to applyOrientation.
        if (isOrientationFixed) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        try {
            val activityInfo = packageManager.getActivityInfo(
                componentName, PackageManager.GET_META_DATA
            )
            // Example: a value of "1" is unequal to "0" and sets the flag to true. A missing
            // meta-data bundle gives null, the elvis turns that into "0", and the flag stays
            // false.
            lockTaskOnResume = !TextUtils.equals(
                activityInfo.metaData?.getString(
                    "lock_task_on_resume", "0"
                ) ?: "0",
                "0"
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // If the component cannot be found, the flag keeps its false default and lock task is
            // never started on resume.
            e.printStackTrace()
        }
        // Runs before onResume registers this activity's sticky subscribers.
        StickyEvents.clearStickyEvents()
    }

    override fun onDestroy() {
        try {
            // Registration happens in onResume and may not have succeeded, so the activity
            // unregisters only when it is registered.
            if (Nuovo.instance().bus().isRegistered(this)) {
                Nuovo.instance().bus().unregister(this)
            }
            // stopLockTask needs API 21. The whole block is wrapped so that a failure still
            // reaches super.onDestroy.
            if (SdkVersions.isLollipopOrLater()) {
                if (AdminHelper.isAdminActive()) {
                    stopLockTask()
                }
            }
        } catch (ignore: Exception) {

        }
        super.onDestroy()
    }

    /**
     * The BooleanResult value is never read. Any such sticky event, including one posted before
     * this activity registered, ends lock task for an active admin and finishes the activity, and
     * errors are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    internal fun onEventMainThread(booleanResult: BooleanResult?) {
        try {
            if (SdkVersions.isLollipopOrLater()) {
                if (AdminHelper.isAdminActive()) {
                    stopLockTask()
                }
            }
            finish()
        } catch (ignore: Exception) {

        }

    }

    override fun onPause() {
        super.onPause()
        // Pairs with addListener in onResume, so a paused activity gets no device state callbacks.
        DevicePolicyController.removeListener(policyListener)
        if (SdkVersions.isLollipopOrLater()) {
            // Leave lock task while the keyguard restricts it
            if (AdminHelper.isAdminActive() && DeviceUtils.isKeyguardRestricted()) {
                // Otherwise lock task stays in force while paused. It is left only under a
                // restricted keyguard, the same check that stops onResume from restarting it.
                stopLockTask()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // onResume runs on every return to the foreground, and EventBus rejects a second
            // registration of the same subscriber, hence the check.
            if (!Nuovo.instance().bus().isRegistered(this)) {
                Nuovo.instance().bus().register(this)
            }
            DevicePolicyController.addListener(policyListener)
            // Start lock task on resume when the activity's meta-data asks for it
            if (lockTaskOnResume && AdminHelper.isAdminActive()) {
                // Both early returns skip only the lock task start, because registration and the
                // listener are already in place.
                if (DeviceUtils.isKeyguardRestricted()) {
                    return
                }
                if (isLockTaskActive()) {
                    return
                }
                AppLogger.w("Starting the activity in Lock Task State")
                startLockTask()
            }
        } catch (e: Exception) {
            // Any failure is logged rather than thrown, including a null ActivityManager inside
            // isLockTaskActive.
            AppLogger.w("Exception while starting Lock task %s", e)
        }
    }

    /**
     * Releases the orientation lock by setting SCREEN_ORIENTATION_UNSPECIFIED, on tablets or when
     * isForce is true, and otherwise does nothing. With immediate false the change runs 500 ms
     * later, and later calls do not cancel runnables already posted.
     */
    open fun updateOrientation(immediate: Boolean, isForce: Boolean) {
        if (isOrientationFixed || isForce) {
            if (immediate) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                handler.postDelayed(
                        {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                        },
                        orientationDelay.toLong()
                )
            }
        }
    }

    /**
     * Each sticky settings update goes to onSettingsUpdated, and anything a subclass throws there
     * is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    internal fun onEventMainThread(settingsHolder: SyncSettingsHolder) {
        try {
            onSettingsUpdated(settingsHolder.settings)
        } catch (ignore: Exception) {

        }

    }

    /**
     * @param isForce apply the orientation even when [isOrientationFixed] is true
     */
    open fun applyOrientation(isForce: Boolean) {
        // Locks the orientation to the current physical one on non-tablets, or on any device when
        // forced. Errors are logged and the orientation is left as it was.
        if (!isOrientationFixed || isForce) {
            try {
                requestedOrientation = mapRotationToOrientation(resources.configuration.orientation)
            } catch (ignore: Throwable) {
                AppLogger.e(ignore, "Getting exception while setting orientation :")
            }

        }
    }

    /**
     * Turns a Configuration orientation plus the display rotation into a fixed ActivityInfo
     * orientation. Landscape counts as 1 and anything else as 0, swapped first when the rotation
     * is 90 or 270, and then the rotation value is added modulo 4. Example: rotation 90 (value 1)
     * with a landscape config becomes portrait, giving (0 + 1) % 4 = 1,
     * SCREEN_ORIENTATION_LANDSCAPE. Rotation 180 (value 2) with portrait gives 2,
     * REVERSE_PORTRAIT.
     */
    open fun mapRotationToOrientation(orientation: Int): Int {
        var orientation = orientation
        val display = windowManager.defaultDisplay
        val naturalOrientation: Boolean
        when (display.rotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> naturalOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT)
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                naturalOrientation = (orientation == Configuration.ORIENTATION_LANDSCAPE)
                orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    Configuration.ORIENTATION_PORTRAIT
                else
                    Configuration.ORIENTATION_LANDSCAPE
            }
            else -> {
                // Rotation values outside the four Surface constants are treated as landscape,
                // giving index (1 + rotation) % 4.
                naturalOrientation = true
                orientation = Configuration.ORIENTATION_LANDSCAPE
            }
        }

        val screenOrientations = intArrayOf(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        )

        // Any orientation other than landscape, including undefined, counts as 0, the same as
        // portrait.
        val index = ((if (naturalOrientation)
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) 1 else 0
        else
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) 1 else 0) + display.rotation) % 4
        return screenOrientations[index]
    }

    /**
     * The default only logs. settings may be null, so overrides must accept that.
     */
    open fun onSettingsUpdated(settings: SyncSettings?) {
        AppLogger.w("Default implementation for Settings Updated")
    }


    /**
     * Default listener, so policyListener is never null when it is added or removed.
     */
    internal class NoOpPolicyListener : DeviceStateListener {

        override fun onDeviceStateChanged(deviceState: DeviceState) {
            // Nothing to do
        }
    }

    /**
     * Recomputed on every access. It is true on tablets, where onCreate and updateOrientation
     * unlock the orientation and applyOrientation acts only when forced.
     */
    val isOrientationFixed: Boolean
        get() = DeviceUtils.isTablet(this)

    companion object {

        const val ENFORCE_LOCK_TASK = "enforce_lock_task"

        // On API 23 and later only LOCK_TASK_MODE_LOCKED counts, so screen pinning reports false.
        // API 21 and 22 use isInLockTaskMode, and earlier versions report false. A null
        // ActivityManager throws at the !! dereference, so callers must handle exceptions.
        fun isLockTaskActive() : Boolean {
            val manager = DeviceUtils.getSystemServiceByName(
                    Context.ACTIVITY_SERVICE
            ) as ActivityManager?
            val isActive: Boolean
            if (SdkVersions.isMarshmallowOrLater()) {
                isActive = manager!!.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
            } else if (SdkVersions.isLollipopOrLater()) {
                isActive = manager!!.isInLockTaskMode
            } else {
                isActive = false
            }
            return isActive
        }

    }
}
