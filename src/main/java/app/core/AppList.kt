/*
 * Builds package-name lists and app models from installed applications, keeping only apps for
 * which LauncherUtils finds a launch intent or a leanback-settings activity. getVisibleAppPackages
 * starts from the current user's launcher activities and then appends packages from getAppModels,
 * keeping each name once. getLaunchablePackages and getAppModels query PackageManager through the
 * context they are given, while getVisibleAppPackages reads its context from the Nuovo singleton.
 */
package app.core

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.os.Process

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.models.AppModel
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

import java.util.ArrayList

// Centralize all App list operations here
class AppList {

    companion object AppListHelper {

        // Packages of launcher activities plus installed apps that can be launched
        // or that offer leanback settings.
        fun getVisibleAppPackages(): List<String>? {
            val nuovo = Nuovo.INSTANCE
            val context = nuovo.context()
            // Labels are loaded for every kept app here, even though this method only reads
            // package names.
            val nuAppsVisible = getAppModels(context)

            var visibleApps: MutableList<LauncherActivityInfo>? = null

            val launcherApps = DeviceUtils.getLauncherApps()
            // When DeviceUtils returns no LauncherApps, this stays null and so does the method's
            // result; the loop below then adds nothing.
            visibleApps = launcherApps?.getActivityList(null, Process.myUserHandle())

            val allowedPackageList = if (visibleApps != null) ArrayList<String>(visibleApps.size) else null

            if (visibleApps != null && allowedPackageList != null) {
                for (activityInfo in visibleApps) {
                    val componentName = activityInfo.componentName
                    // A package with several launcher activities is added once, e.g. two
                    // activities of one package give one entry; ArrayList.contains scans the whole
                    // list each time.
                    if (!allowedPackageList.contains(componentName.packageName)) {
                        allowedPackageList.add(componentName.packageName)
                    }
                }
            }

            // Add launchable or leanback apps that are not in the list yet
            for (model in nuAppsVisible) {
                val pkg = model.applicationPackageName

                // This guard ties the extra packages to the launcher query having succeeded, so
                // installed apps alone never produce a list.
                if (allowedPackageList != null) {
                    if (LauncherUtils.getLaunchIntent(pkg) != null || LauncherUtils.isLeanbackPackage(pkg)) {
                        if (!allowedPackageList.contains(pkg)) {
                            allowedPackageList.add(pkg)
                        }
                    }
                }
            }

            // Launcher packages come first in activity order, followed by the extra packages in
            // installed-application order.
            return allowedPackageList
        }

        fun getLaunchablePackages(context : Context): List<String> {
            val pm = context.packageManager
            val installedApplication = pm.getInstalledApplications(0)
            val validLaunchablePkgs = ArrayList<String>()

            // Unlike getAppModels, leanback-only apps are not included unless getLaunchIntent
            // finds a leanback launch intent for them.
            installedApplication
                    .filter {
                        val pkg = it.packageName
                        (LauncherUtils.getLaunchIntent(pkg) != null)
                    }
                    .forEach { validLaunchablePkgs.add(it.packageName) }

            return validLaunchablePkgs as List<String>
        }

        fun getAppModels(context: Context): List<AppModel> {
            val pm = context.packageManager
            val installedApplication = pm.getInstalledApplications(0)

            val nuAppLists = ArrayList<AppModel>()

            installedApplication
                    .filter {
                        val pkg = it.packageName
                        (LauncherUtils.getLaunchIntent(pkg) != null || LauncherUtils.isLeanbackPackage(pkg))
                    }
                    .forEach {
                        // loadLabel runs for each kept app before it is added, so the cost grows
                        // with the number of installed launchable apps.
                        val appModel = AppModel(context, it)
                        appModel.loadLabel(context)
                        nuAppLists.add(appModel)
                    };

            return nuAppLists
        }
    }
}
