/*
 * Answers setup questions from values kept in SecurePreferences and launches the setup screens.
 * isCheckinExpired, isEulaRequired and shouldShowEula read stored keys and combine them.
 * launchAdditionalSetup and launchWebview start activities, and exitLockTask leaves lock task mode
 * unless key_lock_setup_screens is set. Each gate method returns alwaysTrue, and helper returns
 * the companion object itself, so both access paths reach the same code.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NUWebviewActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoAdditionalSetupActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

class SetupGate {
    companion object SetupHelper {


        /**
         * Checks if the device check in process is expired or not
         */
        fun isCheckinExpired(): Boolean {
            // 15 minutes in milliseconds, 900,000.
            val interval = 15 * 60 * 1000L
            // A missing key defaults to the current time, so the difference is about zero and the
            // result is false. If the stored time is 20 minutes old, 1,200,000 > 900,000 gives
            // true; at exactly 15 minutes the strict > still gives false.
            return System.currentTimeMillis() - SecurePreferences.getLong("key_checkin_time",
                System.currentTimeMillis()) > interval
        }

        fun isEulaRequired(): Boolean {
            // Requires a non-empty eula_url that is not the literal text "null", plus
            // should_show_eula set to true; a stored "null" string counts as having no URL.
            return !TextUtils.isEmpty(SecurePreferences.getString("eula_url",
                null)) && !TextUtils.equals(SecurePreferences.getString("eula_url", null),
                "null") && SecurePreferences.getBoolean("should_show_eula",
                false)
        }

        fun shouldShowEula(): Boolean {
            // Three conditions must all hold: Nuovo's own shouldShowEULA switch, a configured EULA
            // per isEulaRequired, and tos_accepted still false.
            return Nuovo.INSTANCE.shouldShowEULA() && isEulaRequired() && !SecurePreferences.getBoolean(
                "tos_accepted",
                false
            )
        }

        fun launchAdditionalSetup() {
            try {
                val intent = Intent(Nuovo.instance().context(), NuovoAdditionalSetupActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK replaces the task's existing activities,
                    // so pressing back does not return to earlier screens.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                Nuovo.INSTANCE.context().startActivity(intent);
            } catch (e: Exception) {
                AppLogger.info("Error starting additional setup screen", e)
            }
        }

        fun launchWebview(context: Context, url: String, shouldClearTask: Boolean) {
            try {
                val intent = Intent(context, NUWebviewActivity::class.java).apply {
                    putExtra("url", url)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // With shouldClearTask, a calling Activity is finished before the new one starts,
                // and CLEAR_TASK drops the rest of its task.
                if (shouldClearTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    if (context is Activity) {
                        context.finish()
                    }
                }
                context.startActivity(intent)
                AppLogger.info("Started EULA activity")
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while launching webview activity")
            }
        }

        fun exitLockTask(activity: Activity) {
            try {
                // stopLockTask exists from API 21; when key_lock_setup_screens is true, the
                // activity stays in lock task mode, and any exception from the call is ignored.
                if (DeviceUtils.isAtLeastLollipop() &&
                    !SecurePreferences.getBoolean("key_lock_setup_screens",
                        false)) {
                    activity.stopLockTask()
                }
            } catch (e: Exception) {
            }
        }

        fun alwaysTrue() = true

        // The gates callers ask before locking or applying core policies. This app has no
        // get-started step to wait for, so each one is open.
        fun isSetupComplete() = alwaysTrue()
        fun isOpen() = alwaysTrue()
        fun canApplyCorePolicies() = alwaysTrue()
        fun isCorePolicyAllowed() = alwaysTrue()

        /** Callers reach these members through SetupGate.helper as well. */
        val helper: SetupHelper
            get() = this
    }
}
