/*
 * Opens the vendor-specific auto-start or battery screen for the device's brand, and reports which
 * vendor settings packages apply. openAutoStartSettings matches the lowercased Build.BRAND, checks
 * that the vendor package is installed, then tries one or more components in order through
 * startComponent, returning true on the first launch that does not throw. When Android 9 or later,
 * an active admin and lock task mode all hold, startComponent first passes the brand's packages
 * from getLockTaskPackages to DevicePolicyController.addPackageToLockTask and launches with lock
 * task enabled. getAutoStartPackages and getLockTaskPackages both return empty unless a package
 * from packageNames is installed. isActivityExported and the two Transsion checks resolve a
 * component without launching it.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

import java.util.Arrays
import java.util.Locale

/**
 * Holds no state apart from packageNames. Every call reads Build.BRAND afresh, so results depend
 * only on the device and its installed packages.
 */
object OemAutoStartManager {
    //<editor-fold desc="Private Properties">
    private val packageNames: MutableList<String> = ArrayList(
        Arrays.asList(
            "com.transsion.phonemaster",
            "com.miui.securitycenter",
            "com.transsion.phonemaster"
        )
    )
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    fun openAutoStartSettings(context: Context): Boolean {
        // Locale.ENGLISH keeps lowercasing independent of the device locale (for example the
        // Turkish dotted and dotless i), so the literal brand comparisons below match.
        val brand = Build.BRAND.lowercase(Locale.ENGLISH)
        AppLogger.logger.log("Brand- %s", brand)

        // Each branch checks the vendor package first, then tries components in order. An attempt
        // that throws, such as ActivityNotFoundException for an absent class or SecurityException
        // for one not exported, moves on to the next one. When all attempts fail, control reaches
        // the final return false.
        if (brand == "asus") {
            if (isPackageInstalled(context, "com.asus.mobilemanager")) {
                try {
                    startComponent(
                        context,
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.powersaver.PowerSaverSettings"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        // Reached only when the power saver screen fails to launch. If this also
                        // fails, the error is logged and the method returns false.
                        startComponent(
                            context,
                            "com.asus.mobilemanager",
                            "com.asus.mobilemanager.autostart.AutoStartActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                }
            }
        } else if (brand == "xiaomi" || brand == "poco" || brand == "redmi") {
            // Xiaomi and its Poco and Redmi brands share one security center component, with no
            // fallback.
            if (isPackageInstalled(context, "com.miui.securitycenter")) {
                try {
                    startComponent(
                        context,
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                }
            }
        } else if (brand == "tecno") {
            // Tecno, Infinix and Itel use the same Transsion package and the same two components.
            // The fallback opens that app's main screen instead of its auto-start list.
            if (isPackageInstalled(context, "com.transsion.phonemaster")) {
                try {
                    startComponent(
                        context,
                        "com.transsion.phonemaster",
                        "com.cyin.himgr.autostart.AutoStartActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        AppLogger.logger.log("Starting fallback component for tecno")
                        startComponent(
                            context,
                            "com.transsion.phonemaster",
                            "com.cyin.himgr.widget.activity.MainActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                }
            }
        } else if (brand == "infinix") {
            if (isPackageInstalled(context, "com.transsion.phonemaster")) {
                try {
                    startComponent(
                        context,
                        "com.transsion.phonemaster",
                        "com.cyin.himgr.autostart.AutoStartActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        AppLogger.logger.log("Starting fallback component for infinix")
                        startComponent(
                            context,
                            "com.transsion.phonemaster",
                            "com.cyin.himgr.widget.activity.MainActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                }
            }
        } else if (brand == "itel") {
            if (isPackageInstalled(context, "com.transsion.phonemaster")) {
                try {
                    startComponent(
                        context,
                        "com.transsion.phonemaster",
                        "com.cyin.himgr.autostart.AutoStartActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        AppLogger.logger.log("Starting fallback component for ITEL")
                        startComponent(
                            context,
                            "com.transsion.phonemaster",
                            "com.cyin.himgr.widget.activity.MainActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                }
            }
        } else if (brand == "letv") {
            if (isPackageInstalled(context, "com.letv.android.letvsafe")) {
                try {
                    startComponent(
                        context,
                        "com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                }
            }
        } else if (brand == "honor") {
            // Honor uses the Huawei system manager package but, unlike the huawei branch, has no
            // fallback component.
            if (isPackageInstalled(context, "com.huawei.systemmanager")) {
                try {
                    startComponent(
                        context,
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                }
            }
        } else if (brand == "huawei") {
            if (isPackageInstalled(context, "com.huawei.systemmanager")) {
                try {
                    startComponent(
                        context,
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    // The startup manager list is Huawei's second choice when the protect screen
                    // does not launch.
                    try {
                        startComponent(
                            context,
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                }
            }
        } else if (brand == "oppo") {
            // Either package admits the branch. The first attempt may therefore target a package
            // that is absent, throw, and move on to the next.
            if (isPackageInstalled(context, "com.coloros.safecenter") ||
                isPackageInstalled(context, "com.oppo.safe")
            ) {
                try {
                    startComponent(
                        context,
                        "com.coloros.safecenter",
                        ".startupapp.StartupAppListActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        startComponent(
                            context,
                            "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                        // The third attempt uses the ColorOS package again, this time with the
                        // fully qualified class name.
                        try {
                            startComponent(
                                context,
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity"
                            )
                            return true
                        } catch (e2: Exception) {
                            logException(e2)
                            try {
                                // As a last resort this opens this app's own details page in
                                // system settings. This step has no return true, so even a
                                // successful launch here falls through to return false.
                                val intent =
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.setData(
                                    Uri.fromParts(
                                        "package",
                                        context.packageName, null
                                    )
                                )
                                context.startActivity(intent)
                            } catch (e3: Exception) {
                                logException(e3)
                            }
                        }
                    }
                }
            }
        } else if (brand == "vivo") {
            // Vivo alternates between two packages across three components. A failure of the third
            // attempt goes to printStackTrace instead of AppLogger.
            if (isPackageInstalled(context, "com.iqoo.secure") ||
                isPackageInstalled(context, "com.vivo.permissionmanager")
            ) {
                try {
                    startComponent(
                        context,
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                    try {
                        startComponent(
                            context,
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                        try {
                            startComponent(
                                context,
                                "com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
                            )
                            return true
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                }
            }
        } else if (brand == "nokia") {
            if (isPackageInstalled(
                    context,
                    "com.evenwell.powersaving.g3"
                )
            ) {
                try {
                    // Nokia has a single power-saver exception screen, with no fallback.
                    startComponent(
                        context,
                        "com.evenwell.powersaving.g3",
                        "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                }
            }
        } else if (brand == "samsung") {
            if (isPackageInstalled(context, "com.samsung.android.lool")) {
                try {
                    startComponent(
                        context,
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                    return true
                } catch (anf: ActivityNotFoundException) {
                    try {
                        startComponent(
                            context,
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"
                        )
                        return true
                    } catch (e1: Exception) {
                        logException(e1)
                    }
                } catch (e: Exception) {
                    logException(e)
                }
            }
        } else if (brand == "oneplus") {
            if (isPackageInstalled(context, "com.oneplus.security")) {
                try {
                    // OnePlus has a single chain-launch list, with no fallback.
                    startComponent(
                        context,
                        "com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
                    )
                    return true
                } catch (e: Exception) {
                    logException(e)
                }
            }
        }
        // Reached when the brand is not listed, its vendor package is missing, or every attempt in
        // its branch threw.
        return false
    }

    /**
     * Returns true on the first installed entry of packageNames. If none is installed, or the list
     * is empty, it returns false.
     */
    fun isAnyPackageInstalled(context: Context): Boolean {
        for (packageName in packageNames) {
            if (isPackageInstalled(context, packageName)) {
                return true
            }
        }
        return false
    }

    /**
     * Checks without launching whether the Transsion auto-start component resolves and is
     * exported. This is the component tried first for Tecno, Infinix and Itel in
     * openAutoStartSettings.
     */
    fun isTranssionAutoStartExported(): Boolean {
        val intent = Intent()
        intent.setComponent(
            ComponentName(
                "com.transsion.phonemaster",
                "com.cyin.himgr.autostart.AutoStartActivity"
            )
        )
        return isActivityExported(intent)
    }

    /**
     * Same check for the Transsion main screen used as the fallback for those brands.
     */
    fun isTranssionMainActivityExported(): Boolean {
        val intent = Intent()
        intent.setComponent(
            ComponentName(
                "com.transsion.phonemaster",
                "com.cyin.himgr.widget.activity.MainActivity"
            )
        )
        return isActivityExported(intent)
    }

    /**
     * Maps the current brand to its vendor settings packages. An unlisted brand yields an empty
     * list. Oppo and Vivo each contribute two packages.
     */
    fun getAutoStartPackages(): ArrayList<String> {
        val brand = Build.BRAND.lowercase(Locale.ENGLISH)
        val autoStartPackages = ArrayList<String>()
        // This gate is checked before the brand. For example, on a Samsung device with neither
        // package from packageNames installed, the list stays empty even though
        // com.samsung.android.lool matches the brand.
        if (!isAnyPackageInstalled(Nuovo.INSTANCE.context())) {
            return autoStartPackages
        }
        // Xiaomi, Poco and Redmi get no package in this list
        if (brand == "asus") {
            autoStartPackages.add("com.asus.mobilemanager")
        } else if (brand == "tecno") {
            autoStartPackages.add("com.transsion.phonemaster")
        } else if (brand == "infinix") {
            autoStartPackages.add("com.transsion.phonemaster")
        } else if (brand == "itel") {
            autoStartPackages.add("com.transsion.phonemaster")
        } else if (brand == "letv") {
            autoStartPackages.add("com.letv.android.letvsafe")
        } else if (brand == "honor") {
            autoStartPackages.add("com.huawei.systemmanager")
        } else if (brand == "huawei") {
            autoStartPackages.add("com.huawei.systemmanager")
        } else if (brand == "oppo") {
            autoStartPackages.add("com.coloros.safecenter")
            autoStartPackages.add("com.oppo.safe")
        } else if (brand == "vivo") {
            autoStartPackages.add("com.iqoo.secure")
            autoStartPackages.add("com.vivo.permissionmanager")
        } else if (brand == "nokia") {
            autoStartPackages.add("com.evenwell.powersaving.g3")
        } else if (brand == "samsung") {
            autoStartPackages.add("com.samsung.android.lool")
        } else if (brand == "oneplus") {
            autoStartPackages.add("com.oneplus.security")
        }
        return autoStartPackages
    }

    /**
     * Resolves the intent's component and returns true only when an activity is found and marked
     * exported. A null intent, an unresolved component or any exception all give false.
     */
    fun isActivityExported(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        try {
            // MATCH_UNINSTALLED_PACKAGES lets the lookup also find components of packages that
            // were uninstalled but kept their data.
            val activityInfo = intent.resolveActivityInfo(
                Nuovo.INSTANCE.context().packageManager,
                PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_UNINSTALLED_PACKAGES
            )
            // A component that is found but not exported is logged apart from one not found at
            // all. Both cases return false.
            if (activityInfo != null && activityInfo.exported) {
                AppLogger.logger.log(
                    "found exported activity for package - %s , activity - %s",
                    activityInfo.packageName,
                    activityInfo.name
                )
                return true
            } else if (activityInfo != null) {
                AppLogger.logger.log("found activity but not exported")
            } else {
                AppLogger.logger.log("not found activity info")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    @Throws(Exception::class)
    private fun startComponent(context: Context, packageName: String, className: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity context. Any failure is
        // printed and rethrown, so the caller's catch can try its next component.
        try {
            val intent = Intent()
            intent.setComponent(ComponentName(packageName, className))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The plain launch is used unless all three hold. The three are Android 9 or later
            // (where ActivityOptions.setLockTaskEnabled exists), AdminHelper.isAdminActive, and
            // active lock task mode. Only then are the brand's packages passed to
            // addPackageToLockTask first.
            if (!(DeviceUtils.isAtLeastPie() && AdminHelper.isAdminActive() && DeviceUtils.isLockTaskActive())) {
                context.startActivity(intent)
                return
            }

            try {
                // Each settings package for this brand goes through
                // DevicePolicyController.addPackageToLockTask before the launch. With an empty list,
                // nothing is changed.
                val lockTaskPackages = getLockTaskPackages()
                if (lockTaskPackages.size > 0) {
                    for (p in lockTaskPackages) {
                        DevicePolicyController.addPackageToLockTask(p)
                    }
                }

                // setLockTaskEnabled asks the system to start the activity in lock task mode. The
                // brand's packages were passed to addPackageToLockTask just above.
                val activityOptions = ActivityOptions.makeBasic()
                activityOptions.setLockTaskEnabled(true)
                context.startActivity(intent, activityOptions.toBundle())
            } catch (e: Exception) {
                // If any part of the lock-task path throws, a plain launch is tried. An exception
                // from this launch reaches the outer catch and then the caller.
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return DeviceUtils.isPackageAvailable(context, packageName, true)
    }

    /**
     * Uses the same brand table as getAutoStartPackages, with Xiaomi, Poco and Redmi also mapped
     * to the MIUI security center, and the same empty result when nothing from packageNames is
     * installed. startComponent passes each entry to addPackageToLockTask.
     */
    private fun getLockTaskPackages(): ArrayList<String> {
        val brand = Build.BRAND.lowercase(Locale.ENGLISH)
        val lockTaskPackages = ArrayList<String>()
        if (!isAnyPackageInstalled(Nuovo.INSTANCE.context())) {
            return lockTaskPackages
        }
        if (brand == "asus") {
            lockTaskPackages.add("com.asus.mobilemanager")
        } else if (brand == "xiaomi" || brand == "poco" || brand == "redmi") {
            lockTaskPackages.add("com.miui.securitycenter")
        } else if (brand == "tecno") {
            lockTaskPackages.add("com.transsion.phonemaster")
        } else if (brand == "infinix") {
            lockTaskPackages.add("com.transsion.phonemaster")
        } else if (brand == "itel") {
            lockTaskPackages.add("com.transsion.phonemaster")
        } else if (brand == "letv") {
            lockTaskPackages.add("com.letv.android.letvsafe")
        } else if (brand == "honor") {
            lockTaskPackages.add("com.huawei.systemmanager")
        } else if (brand == "huawei") {
            lockTaskPackages.add("com.huawei.systemmanager")
        } else if (brand == "oppo") {
            lockTaskPackages.add("com.coloros.safecenter")
            lockTaskPackages.add("com.oppo.safe")
        } else if (brand == "vivo") {
            lockTaskPackages.add("com.iqoo.secure")
            lockTaskPackages.add("com.vivo.permissionmanager")
        } else if (brand == "nokia") {
            lockTaskPackages.add("com.evenwell.powersaving.g3")
        } else if (brand == "samsung") {
            lockTaskPackages.add("com.samsung.android.lool")
        } else if (brand == "oneplus") {
            lockTaskPackages.add("com.oneplus.security")
        }
        return lockTaskPackages
    }

    /**
     * Sends a failed launch attempt to AppLogger with a fixed prefix. The catch blocks inside
     * startComponent and isActivityExported only print stack traces.
     */
    private fun logException(e: Throwable) {
        AppLogger.logger.logException(e, "exp->")
    }
    //</editor-fold>

}
