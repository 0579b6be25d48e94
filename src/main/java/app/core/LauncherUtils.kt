/*
 * Queries and starts home-screen activities and probes packages for launch or leanback entry
 * points, all through PackageManager. findHomeActivity picks the first home activity outside the
 * calling app, and startDefaultLauncher uses it as the explicit target of a HOME intent.
 * getHomeLauncherPackages looks only at the first match, and isFakeLauncherDefault checks whether
 * the resolved default home belongs to this app with "FakeLauncher" in its class name. Several
 * helpers read their context from the Nuovo singleton, so it must be ready before they run.
 */
package app.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.text.TextUtils

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

class LauncherUtils {

    companion object HomeLauncherHelper {
        /**
         * Returns the first home activity of another package; null when there is none or the
         * query throws NullPointerException.
         */
        fun findHomeActivity(context: Context): ResolveInfo? {
            val pm = context.packageManager
            // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which a HOME
            // intent needs to resolve.
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            try {
                val activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (activity in activities) {
                    // Skipping this app's own package means that for results [this app, other
                    // launcher] the other launcher is returned.
                    if (!TextUtils.equals(activity.activityInfo.packageName, context.packageName)) {
                        return activity
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return null
        }

        fun startDefaultLauncher() {
            try {
                AppLogger.info("=== LCE: startDefaultLauncher ===")
                // When null, the intent has no component and the system picks a home activity.
                val defaultLauncher = findHomeActivity(Nuovo.INSTANCE.context())

                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                if (defaultLauncher != null) {
                    val activityInfo = defaultLauncher.activityInfo
                    intent.component = ComponentName(activityInfo.packageName, activityInfo.name)
                }
                // NEW_TASK is needed because the activity is started from a non-Activity context
                // taken from Nuovo.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                Nuovo.INSTANCE.context().startActivity(intent)
            } catch (e : Exception) {
                // Launch failures are ignored
            }
        }

        fun isLeanbackPackage(pkg: String?): Boolean {
            val intent = Intent().apply {
                addCategory(Intent.CATEGORY_LEANBACK_SETTINGS)
                // A null pkg leaves the intent unrestricted, so the query then returns true if any
                // installed app offers leanback settings.
                setPackage(pkg)
            }

            return (Nuovo.INSTANCE.context().packageManager.queryIntentActivities(intent, 0).isNotEmpty())
        }

        /***** HOME LAUNCHER
         */
        fun isFakeLauncherDefault(context : Context) : Boolean {
            var isFakeLauncherDefault = false

            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

            try {
                val resolveInfo = context.packageManager
                        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resolveInfo != null) {
                    val pkgName = resolveInfo.activityInfo.packageName
                    // contains, not equals, is used, so a package such as "com.x.app.helper" also
                    // matches when this app is "com.x.app".
                    if (pkgName.contains(context.packageName) && resolveInfo.activityInfo.name.contains("FakeLauncher")) {
                        isFakeLauncherDefault = true
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a null activityInfo, makes the method return false.
                AppLogger.error(e, "Default launcher check failed")
            }

            return isFakeLauncherDefault
        }

        // Returns the launch intent of the package, or its leanback launch intent as a fallback
        fun getLaunchIntent(pkg: String?): Intent? {
            val launchIntent = if (pkg == null) null else Nuovo.INSTANCE.context().packageManager.getLaunchIntentForPackage(pkg)
            // getLeanbackLaunchIntentForPackage exists only from Lollipop, so older devices return
            // the plain launch intent or null; a TV app with no regular launcher entry yields its
            // leanback intent here.
            return if (launchIntent != null || !DeviceUtils.isAtLeastLollipop()) launchIntent else (if (pkg == null) null else Nuovo.INSTANCE.context().packageManager.getLeanbackLaunchIntentForPackage(pkg))
        }

        fun getHomeLauncherPackages() : List<String> {
            val pm = Nuovo.INSTANCE.context().packageManager
            val pkgList = ArrayList<String>()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            try {
                val activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // Only the first match is examined: if it belongs to this app, the list stays
                // empty even when other home apps exist, unlike findHomeActivity, which keeps
                // searching.
                if (activities.size > 0 && !TextUtils.equals(activities[0].activityInfo.packageName, Nuovo.instance().context().packageName)) {
                    pkgList.add(activities[0].activityInfo.packageName)
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return pkgList;
        }
    }
}
