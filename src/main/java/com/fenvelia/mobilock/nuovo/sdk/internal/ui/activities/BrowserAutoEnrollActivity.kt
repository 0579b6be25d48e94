/*
 * Receives enrollment links opened from a browser, asks for a phone-state permission, and forwards
 * a managed-server URL or an enrollment code to the app's own launch activity once the permission
 * is granted and a network is available. Control runs from onCreate or onNewIntent into
 * requestPermissionsAndEnroll, then through the PermissionHostBase callbacks into
 * handleAutoEnroll, and finally into launchWithManagedUrl or launchWithEnrollmentCode. A device
 * that already holds a DeviceAuthToken is refused. A link arriving within fifteen minutes of the
 * last accepted one is also refused, using the auto_enrollment_time value kept in
 * SecurePreferences. Refusals, failures and successful launches all close the activity through
 * finishAndClearTask.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionHostBase
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionManager
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionRequests
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import app.core.SnackbarHelper
import app.permission.PermissionDeniedResponse
import app.permission.PermissionGrantedResponse
import app.permission.PermissionRequest
import app.policy.DeviceAuthToken
import app.result.BooleanResult
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

/**
 * A Activity which actually used for auto enrollment
 * Browser to app url is handled by this activity
 */
class BrowserAutoEnrollActivity : AppCompatActivity() {
    /**
     * Closes the activity whenever a BooleanResult event is delivered on the main thread; neither
     * the event's value nor null is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppExit(result: BooleanResult?) {
        finishAndClearTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissionsAndEnroll(intent)
    }

    /**
     * A link arriving while an instance already exists runs the same flow with the new intent, not
     * the one from onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requestPermissionsAndEnroll(intent)
    }

    /**
     * Requests the permission built by PermissionRequests.readPhoneState and routes the outcome: a
     * grant continues to handleAutoEnroll and a denial shows a snackbar. A null intent or a
     * missing PermissionManager returns without finishing, which leaves the activity open.
     */
    private fun requestPermissionsAndEnroll(intent: Intent?) {
        val activityIntent = intent ?: return
        try {
            val permissionManager = PermissionManager.getInstance() ?: return
            permissionManager.requestPermission(object : PermissionHostBase() {
                override fun createRequest(): PermissionRequest {
                    return PermissionRequests.readPhoneState()
                }

                override fun handleGranted(response: PermissionGrantedResponse?) {
                    // Without a network the error snackbar is shown and the activity stays open; a
                    // later intent through onNewIntent repeats the whole flow.
                    if (!DeviceUtils.isNetworkConnected(this@BrowserAutoEnrollActivity)) {
                        SnackbarHelper.showError(this@BrowserAutoEnrollActivity, getString(R.string.no_internet))
                        return
                    }
                    handleAutoEnroll(this@BrowserAutoEnrollActivity, activityIntent)
                }

                override fun handleDenied(response: PermissionDeniedResponse?) {
                    // A null response counts as an ordinary denial. A permanent denial gets a
                    // snackbar whose action is labelled by txt_app_info.
                    if (response != null && response.isPermanentlyDenied) {
                        PermissionUtils.showSnackbarWithSettingsAction(
                            this@BrowserAutoEnrollActivity,
                            R.string.info_permission_denied_permanently,
                            R.string.txt_app_info,
                            true,
                            object : Snackbar.Callback() {
                                override fun onDismissed(snackbar: Snackbar, event: Int) {
                                    // Only a timeout dismissal closes the activity; a swipe or a
                                    // tap on the action leaves it open.
                                    if (event == DISMISS_EVENT_TIMEOUT) {
                                        finishFromCallback(this@BrowserAutoEnrollActivity)
                                    }
                                }

                                override fun onShown(snackbar: Snackbar) {}
                            })
                    } else {
                        PermissionUtils.showSnackbarWithCallback(
                            this@BrowserAutoEnrollActivity,
                            R.string.info_permission_denied,
                            object : Snackbar.Callback() {
                                override fun onDismissed(snackbar: Snackbar, event: Int) {
                                    // As above, only a timed-out snackbar finishes the activity.
                                    if (event == DISMISS_EVENT_TIMEOUT) {
                                        finishFromCallback(this@BrowserAutoEnrollActivity)
                                    }
                                }

                                override fun onShown(snackbar: Snackbar) {}
                            })
                    }
                }
            })
        } catch (t: Throwable) {
            // Any failure while requesting the permission shows a generic toast and then closes.
            // The toast has its own try, so a failure in showing it still reaches the finish.
            try {
                Toast.makeText(
                    this,
                    getString(R.string.something_went_wrong),
                    Toast.LENGTH_LONG
                ).show()
            } catch (ignored: Exception) {
            }
            finishAndClearTask()
        }
    }

    private fun launchWithEnrollmentCode(enrollmentCode: String?) {
        // Resolves the launcher activity of the host app's own package; if there is none, nothing
        // is started and this activity stays open.
        val launchIntent = Nuovo.INSTANCE.context().packageManager.getLaunchIntentForPackage(
            Nuovo.INSTANCE.context().packageName
        )
        if (launchIntent != null) {
            launchIntent.putExtra("auto_enrollment_code", enrollmentCode)
            // NEW_TASK combined with CLEAR_TASK discards the existing task, so the launch activity
            // starts fresh and receives the extra in its new intent.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(launchIntent)
            AppLogger.i("AutoEnroll : # enrollment code")
            finishAndClearTask()
        }
    }

    private fun launchWithManagedUrl(managedServerUrl: String?) {
        val launchIntent = Nuovo.INSTANCE.context().packageManager.getLaunchIntentForPackage(
            Nuovo.INSTANCE.context().packageName
        )
        if (launchIntent != null) {
            // Works the same way as launchWithEnrollmentCode, but passes the URL under
            // auto_managed_url.
            launchIntent.putExtra("auto_managed_url", managedServerUrl)
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(launchIntent)
            AppLogger.i("AutoEnroll : # managedServerUrl")
            finishAndClearTask()
        }
    }

    private fun finishAndClearTask() {
        // Above API 21 the task is also removed from recents; otherwise the activity is only
        // finished.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            finish()
            finishAndRemoveTask()
        } else {
            finish()
        }
    }

    companion object {
        /**
         * Handle enrollment by url or by enrollment code
         *
         * @param activity
         * @param intent
         */
        fun handleAutoEnroll(activity: BrowserAutoEnrollActivity, intent: Intent?) {
            intent ?: return
            try {
                // An existing DeviceAuthToken means the device is already enrolled, so the link is
                // refused with a toast before its extras are read.
                if (DeviceAuthToken.hasToken()) {
                    try {
                        AppLogger.i("AutoEnroll : # already enrolled")
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.device_already_enrolled),
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (ignored: Exception) {
                    }
                    activity.finishAndClearTask()
                    return
                }

                //Get all the parameter from the intent
                val managedServerUrl = intent.extras!!.getString("auto_managed_url")
                // If the intent has no extras bundle, the !! on these lines throws, and the outer
                // catch shows the generic error and closes.
                val autoEnrollmentCode = intent.extras!!.getString("auto_enrollment_code")
                // When both extras are empty or absent, nothing happens: no timestamp is saved and
                // the activity stays open.
                if (!TextUtils.isEmpty(managedServerUrl) || !TextUtils.isEmpty(
                        autoEnrollmentCode
                    )
                ) {
                    // The value -1 is returned when no accepted link has been recorded yet.
                    val savedAutoEnrollmentTime =
                        SecurePreferences.getLong("auto_enrollment_time", -1)
                    // TimeUnit.MINUTES.toMillis(15) is 900000 ms. For example, a link arriving
                    // seven minutes after an accepted one is refused with a toast and a finish if
                    // DeviceUtils.hasElapsed reports that the window has not passed.
                    if (!DeviceUtils.hasElapsed(
                            savedAutoEnrollmentTime,
                            TimeUnit.MINUTES.toMillis(15)
                        )
                    ) {
                        AppLogger.i("AutoEnroll : # auto-enrollment call before 15 minutes elappsed")
                        try {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.retry_auto_enrollment_after_sometime),
                                Toast.LENGTH_LONG
                            ).show()
                        } catch (ignored: Exception) {
                        }
                        activity.finishAndClearTask()
                        return
                    }
                    // The time is stored before launching, so the window counts from this link
                    // even if no launch intent is found afterwards.
                    SecurePreferences.putValue(
                        "auto_enrollment_time",
                        System.currentTimeMillis()
                    )
                    // When both extras are present the URL wins and the code is ignored.
                    if (!TextUtils.isEmpty(managedServerUrl)) {
                        activity.launchWithManagedUrl(managedServerUrl)
                    } else if (!TextUtils.isEmpty(autoEnrollmentCode)) {
                        activity.launchWithEnrollmentCode(autoEnrollmentCode)
                    }
                }
            } catch (t: Throwable) {
                try {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.something_went_wrong),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (ignored: Exception) {
                }
                activity.finishAndClearTask()
            }
        }

        private fun finishFromCallback(context: BrowserAutoEnrollActivity) {
            context.finishAndClearTask()
        }
    }
}
