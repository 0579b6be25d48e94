/*
 * Manages which home screen the device opens. It queries PackageManager for CATEGORY_HOME
 * activities and toggles the enabled state of the NuovoLauncher and FakeLauncher components. When
 * this app is not already the default, setPreferredLauncher enables FakeLauncher and pins it
 * through the device policy manager as the persistent preferred home activity;
 * clearPreferredLauncher disables it and clears that preference. handleToggleState reacts to an
 * integer state, either opening NuovoLauncher or posting a BooleanResult and handing off to
 * another launcher. Many methods swallow their exceptions, so a failure leaves the current
 * launcher setup as it was instead of propagating.
 */
package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.text.TextUtils
import android.view.KeyEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.FakeLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoLauncher
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import app.result.BooleanResult
import org.greenrobot.eventbus.EventBus

object DefaultLauncher {
    fun startDefaultLauncher() {
        try {
            AppLogger.info("=== LCE: startDefaultLauncher ===")
            //Check for user Defined Launcher

            val resolveInfo = findOtherLauncher()
            // Builds an explicit MAIN/LAUNCHER intent aimed at the first home activity that
            // belongs to another package.
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            // When findOtherLauncher returns null, this !! throws and the empty catch below ends
            // the call without starting anything.
            val activityInfo = resolveInfo!!.activityInfo
            i.component = ComponentName(activityInfo.packageName, activityInfo.name)
            // NEW_TASK is required because the start comes from the application context, not from
            // an Activity.
            i.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            Nuovo.instance().context().startActivity(i)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns the first home match that is not our own package, or null when there is none.
     */
    private fun findOtherLauncher(): ResolveInfo? {
        val pm = Nuovo.instance().context().packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        try {
            // MATCH_DEFAULT_ONLY limits results to activities that also declare CATEGORY_DEFAULT,
            // the set the system considers for an implicit home intent.
            val apps = pm.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY)
            // Order follows the list PackageManager returns, so if two other launchers are
            // installed, the one listed first wins.
            for (app in apps) {
                if (!TextUtils.equals(app.activityInfo.packageName, Nuovo.instance().context().packageName)) {
                    return app
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Holds at most one package: the first home match, when it is not our own package.
     */
    fun getOtherLauncherPackages(): MutableList<String> {
        val pm = Nuovo.instance().context().packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val packages = mutableListOf<String>()
        try {
            val apps = pm.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY)
            // Only the first entry is checked: if this app is listed first, the result stays empty
            // even when other launchers are installed.
            if (apps.size > 0) {
                if (!TextUtils.equals(apps[0].activityInfo.packageName, Nuovo.instance().context().packageName)) {
                    packages.add(apps[0].activityInfo.packageName)
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return packages
    }

    /**
     * Returns `true` if our app is the default launcher.
     * @return `true` if is currently default.
     */
    fun isDefaultLauncher(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        try {
            // resolveActivity gives the single activity the system would pick; with no default
            // chosen this can be the system chooser, whose package is not ours, so the check
            // returns false.
            val res = Nuovo.instance().context().packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (res != null) {
                val packageName = res.activityInfo.packageName
                // The test uses contains rather than equals, so a resolved package whose name
                // includes ours as a substring also counts as a match.
                if (packageName.contains(Nuovo.instance().context().packageName)) {
                    return true
                }
            }
        } catch (e: Exception) {
            AppLogger.error(e, "Default launcher check failed")
        }

        return false
    }

    /**
     * Enable our Launcher
     */
    fun enableNuovoLauncher(context: Context?) {
        val pm = context!!.packageManager
        val home = getHomePackageName(context)

        val component = ComponentName(context, NuovoLauncher::class.java)
        val status = pm.getComponentEnabledSetting(component)

        // Already enabled, nothing to do
        if (TextUtils.isEmpty(home) && status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            || status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return
        }

        try {
            // DONT_KILL_APP keeps this process running while the component state changes.
            pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns the package of the first home activity PackageManager lists, this app included, or
     * null when none is listed; unlike getOtherLauncherPackages it does not filter out our own
     * package.
     */
    fun getHomePackageName(context: Context?): String? {
        var packageName: String? = null
        val pm = context!!.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        try {
            val apps = pm.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY)
            if (apps.size > 0)
            {
                packageName = apps[0].activityInfo.packageName
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return packageName
    }

    fun clearPreferredLauncher(context: Context) {
        try {
            // The DevicePolicyManager calls for persistent preferred activities exist from API 21,
            // hence the Lollipop check.
            if (DeviceUtils.isAtLeastLollipop()) {

                val dpm = DeviceUtils.getDevicePolicyManager()

                // Disabling FakeLauncher first removes it from the home candidates; then the
                // persistent preference stored for this package is cleared.
                disableFakeLauncher(context)
                // A failure from the policy manager, such as a SecurityException when the admin
                // component lacks the needed rights, ends in the Throwable catch below.
                dpm?.clearPackagePersistentPreferredActivities(AdminHelper.getAdminComponent(), context.packageName)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun setPreferredLauncher(ctx: Context?) {
        try {
            if (DeviceUtils.isAtLeastLollipop()) {
                // Skipped when this app already resolves as home, so repeated calls do not pin the
                // preference again.
                if (!isDefaultLauncher()) {
                    ctx?.run {
                        enableFakeLauncher(this)
                    }
                    // With a null ctx, FakeLauncher is not enabled and component stays null, so no
                    // preference is added either.
                    val component = if (ctx != null) ComponentName(ctx, FakeLauncher::class.java) else null
                    val dpm = DeviceUtils.getDevicePolicyManager()

                    // The filter matches ACTION_MAIN with the HOME and DEFAULT categories, the
                    // same shape as the system home intent, so FakeLauncher is chosen for home
                    // without a chooser.
                    val filter = IntentFilter(Intent.ACTION_MAIN)
                    filter.addCategory(Intent.CATEGORY_HOME)
                    filter.addCategory(Intent.CATEGORY_DEFAULT)

                    if (component != null && dpm != null) {
                        dpm.addPersistentPreferredActivity(AdminHelper.getAdminComponent(),
                            filter,
                            component)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Enable the fake launcher
     */
    fun enableFakeLauncher(context: Context) {
        val pm = context.packageManager
        val home = getHomePackageName(context)

        // Only when a home package is found
        if (!TextUtils.isEmpty(home)) {
            val component = ComponentName(context, FakeLauncher::class.java)
            val status = pm.getComponentEnabledSetting(component)

            // The state is written only when it is not already ENABLED, which skips a redundant
            // PackageManager call.
            if (status != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                try {
                    pm.setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP)
                } catch (e: Exception) {
                    AppLogger.info("Exception while enabling fake launcher")
                }
            }
        }
    }

    /**
     * Disable fake launcher
     */
    fun disableFakeLauncher(context: Context) {
        val pm = context.packageManager
        val component = ComponentName(context, FakeLauncher::class.java)

        try {
            // Disabled with no prior check; writing DISABLED to a component that is already
            // disabled changes nothing.
            pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {
            AppLogger.info("Exception while disabling fake launcher")
        }
    }

    /**
     * Disable Nuovo Launcher
     */
    fun disableNuovoLauncher(context: Context?) {
        val pm = context!!.packageManager
        val component = ComponentName(context, NuovoLauncher::class.java)

        try {
            pm.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        } catch (e: Exception) {
        }
    }

    /**
     * Handles a launcher state change.
     *
     * @param state
     */
    fun handleToggleState(state: Int) {
        // Only the values 0, 1, 3 and 4 are handled; any other state does nothing.
        when (state) {
            1 -> {
                try {
                    AppLogger.info("Starting Nuovo Launcher Activity")
                    val intent = Intent(Nuovo.instance().context(), NuovoLauncher::class.java)
                    intent.putExtra("lock_device", true)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    Nuovo.instance().context().startActivity(intent)
                    try {
                        // Inject a home key event when we are the default launcher
                        if (SdkVersions.isQOrLater() && !AdminHelper.isAdminRestricted() && isDefaultLauncher()) {
                            // Any failure in this inner step is ignored, so the NuovoLauncher
                            // start made above still stands.
                            CompletableSchedulers.runOnIoThread(HomeKeyAction())
                        }
                  } catch (e: Exception) {
                    }

                } catch (e: Exception) {
                    AppLogger.info("Exception while toggling state %s", e)
                }
            }
            0 -> try {
                AppLogger.info("Exit from Default Launcher")

                // State 0 posts on the Nuovo bus, while 3 and 4 post on the default EventBus, so a
                // subscriber registered on only one bus sees only that path.
                Nuovo.instance().bus().post(BooleanResult(true))

               // After the post, the first other launcher is started, then EnrollmentUi is told
               // the device is unlocked.
               startDefaultLauncher()
                EnrollmentUi.notifyDeviceUnlocked()
            } catch (e: Exception) {
                AppLogger.info("Exception while toggling state %s", e)
            }
            3, 4 -> try {
                AppLogger.info("Exit from Default Launcher")
                EventBus.getDefault().post(BooleanResult(true))

            } catch (e: Exception) {
                AppLogger.info("Exception while toggling state %s", e)
            }
        }
    }

    /**
     * Sends KEYCODE_BACK and then KEYCODE_HOME through DevicePolicyController. An exception from
     * either call reaches ActionObserver.onError, so if BACK fails, HOME is never sent.
     */
    class HomeKeyAction internal constructor() : ActionObserver() {
        override fun runAction() {
            AppLogger.info("Going to inject home key event")
            DevicePolicyController.injectKeyEvent(KeyEvent.KEYCODE_BACK)
            DevicePolicyController.injectKeyEvent(KeyEvent.KEYCODE_HOME)
        }
    }
}
