package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Toast
import com.google.gson.Gson
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.OemAutoStartManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceInfoRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.onetime.DeleteAppJobWorker
import me.pushy.sdk.Pushy
import me.pushy.sdk.util.PushyServiceManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rx.Single
import rx.schedulers.Schedulers
import java.io.File
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object DeviceUtils {


    fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("Huawei", ignoreCase = true)
    }

    fun isInfinix(): Boolean {
        return Build.MANUFACTURER.equals("INFINIX MOBILITY LIMITED", ignoreCase = true) ||
                Build.MANUFACTURER.equals("Infinix", ignoreCase = true)
    }

    fun isItel(): Boolean {
        return Build.MANUFACTURER.equals("ITEL MOBILE LIMITED", ignoreCase = true) ||
                Build.MANUFACTURER.equals("itel", ignoreCase = true)
    }

    /**
     * Starts at true, so a missing keyguard service or any exception reports the device as
     * restricted rather than unlocked.
     */
    fun isKeyguardRestricted(): Boolean {
        var value = true
        try {
            val keyguardManager = DeviceUtils.getKeyguardManager() ?: return true
            value = keyguardManager.inKeyguardRestrictedInputMode()
            if (!value) {
                // The restricted-input check alone can be false while the keyguard is showing, so
                // isKeyguardLocked is also checked on Jelly Bean and later.
                if (SdkVersions.isJellyBeanOrLater()) {
                    value = keyguardManager.isKeyguardLocked
                }
            }
        } catch (ignored: Exception) {
            // Error while accessing keyguard
        }

        return value
    }

    fun isLenovo(): Boolean {
        return Build.MANUFACTURER.equals("LENOVO", ignoreCase = true)
    }

    fun isLg(): Boolean {
        return Build.MANUFACTURER.equals("LGE", ignoreCase = true)
    }

    /**
     * On Marshmallow and later only LOCK_TASK_MODE_LOCKED counts, so a screen-pinned task reads as
     * not locked. On Lollipop isInLockTaskMode is true for either mode. Below Lollipop this is
     * always false.
     */
    fun isLockTaskActive(): Boolean {
        val activityManager = Nuovo.INSTANCE.context().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return if (isAtLeastMarshmallow()) {
            activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
        } else if (isAtLeastLollipop()) {
            activityManager.isInLockTaskMode
        } else {
            false
        }
    }

    fun isSamsung(): Boolean {
        return Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }

    fun isTecno(): Boolean {
        return Build.MANUFACTURER.equals("TECNO MOBILE LIMITED", ignoreCase = true) ||
                Build.MANUFACTURER.equals("TECNO", ignoreCase = true)
    }

    /**
     * False when the telephony service is unavailable.
     */
    fun isSimReady(): Boolean {
        val telephonyManager = DeviceUtils.getTelephonyManager()
        return telephonyManager != null
                && telephonyManager.simState == TelephonyManager.SIM_STATE_READY
    }

    fun isXiaomi(): Boolean {
        return Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
    }

    fun isPolicyManaging(): Boolean {
        return try {
            if (DevicePolicyController.getPlatformPolicy() != null) {
                DevicePolicyController.getPlatformPolicy()!!.isCharging()
            } else false
        } catch (ignored: Throwable) {
            false
        }
    }

    fun openWifiSettings(): Boolean {
        try {
            var startNew = Intent(Settings.ACTION_WIFI_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // On Pie and later a device owner launches settings with lock task enabled, so the
            // screen can open while the device is in lock task mode. If that launch throws, a
            // plain launch is tried instead.
            if (SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner()) {
                try {
                    val activityOptions = ActivityOptions.makeBasic()
                    activityOptions.setLockTaskEnabled(true)
                    Nuovo.INSTANCE.context().startActivity(startNew, activityOptions.toBundle())
                } catch (e: Exception) {
                    Nuovo.INSTANCE.context().startActivity(startNew)
                }
            } else {
                Nuovo.INSTANCE.context().startActivity(startNew)
            }
            return true
        } catch (t: Throwable) {
            AppLogger.e(t, "Exception while launching wifi settings")
            return false
        }
    }

    /**
     * Runs on the io scheduler with no result or error handling. If one step throws, the remaining
     * steps are skipped silently.
     */
    fun resetAppDataInBackground() {
        Single.fromCallable<Any?> {
            try {
                AppLogger.d("Resetting Application Data")

                Pushy.unregister(Nuovo.instance().context())

                SecurePreferences.clearAll()

                PingManager.resetPingSchedule()
                Nuovo.instance().clearStorage()
            } catch (ignored: Exception) {
            }
            null
        }.subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Applies only to Tecno, Infinix, Itel or restricted brands. It is true until the user has
     * been asked once, and after that while auto-start is still unconfirmed.
     */
    fun needsAdditionalPermissions(): Boolean {
        // Check for any device-specific additional permissions that users need to grant
        return (isTecno() || isInfinix() || isItel() || isRestrictedBrand()) &&
                (!SecurePreferences.getBoolean("asked_additional_permissions", false) ||
                        needsAutoStartPermission())
    }

    /**
     * Check if auto-start permission needs to be confirmed
     */
    fun needsAutoStartPermission(): Boolean {
        // False when none of the OEM auto-start packages is installed, whatever the stored flag
        // says.
        return OemAutoStartManager.isAnyPackageInstalled(Nuovo.INSTANCE.context()) &&
                !SecurePreferences.getBoolean("auto_start_permission_confirmed", false)
    }

    /**
     * Check if this is a Tecno/Infinix/Itel family device that needs enhanced permission handling
     */
    fun isTecnoFamily(): Boolean {
        return isTecno() || isInfinix() || isItel()
    }


    /**
     * Returns null when the SIM is not ready, when READ_PHONE_STATE is not granted, or when the
     * platform throws, for example with a SecurityException.
     */
    fun getSimSerialNumber(): String? {

        return try {
            if (!isSimReady() || !PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName)) {
                return null
            }

            val telephonyManager = getTelephonyManager()
            return telephonyManager?.simSerialNumber

        } catch (error: Throwable) {
            return null
        }
    }


    fun getImei(): String? {
        return try {
            val telephonyManager = getTelephonyManager() ?: return null
            if (!PermissionUtils.isPermissionGranted(
                    PermissionUtils.Permission.READ_PHONE_STATE.manifestName
                )
            ) {
                return null
            }
            // Oreo and later read the IMEI directly. Older versions use the generic device id.
            if (SdkVersions.isOreoOrLater()) {
                telephonyManager.imei
            } else {
                telephonyManager.deviceId
            }

        } catch (ignored: Throwable) {
            null
        }
    }

    /**
     * Read only when the app is device owner, the SIM is ready and READ_PHONE_STATE is granted.
     * Otherwise the result is null.
     */
    fun getSubscriberId(): String? {
        return try {
            if (AdminHelper.isDeviceOwner()
                && isSimReady()
                && PermissionUtils.isPermissionGranted(
                    PermissionUtils.Permission.READ_PHONE_STATE.manifestName
                )
            ) {
                return getTelephonyManager()?.subscriberId
            }
            null
        } catch (ignored: Exception) {
            null
        }
    }


    /**
     * Each empty part becomes "_". For example, an empty manufacturer with model "X1" gives
     * "__X1".
     */
    fun getDeviceModelName(): String {
        val model = if (TextUtils.isEmpty(Build.MODEL)) "_" else Build.MODEL
        val manufacturer =
            if (TextUtils.isEmpty(Build.MANUFACTURER)) "_" else Build.MANUFACTURER
        return manufacturer + "_" + model
    }


    /**
     * Keeps only the first whitespace-separated token, so "AB12 CD" gives "AB12".
     * getSystemProperty never returns null, so the "unknown" value passes through unchanged.
     */
    fun getGsmSerial(): String? {
        return try {
            val serial = getSystemProperty("gsm.serial")
            serial?.let {
                if (it != "unknown") {
                    return it.split("\\s+".toRegex()).toTypedArray()[0]
                }
            }
            serial
        } catch (ignored: Throwable) {
            "unknown"
        }
    }

    fun getLaunchablePackages(context: Context): List<String> {
        val packages = context.packageManager.getInstalledApplications(0)
        val launchablePackages: MutableList<String> = ArrayList()

        packages.forEach {
            val packageName = it.packageName
            val launchIntent = getLaunchIntent(packageName)
            if (launchIntent != null) {
                launchablePackages.add(it.packageName)
            }
        }
        return launchablePackages
    }

    fun getAndroidId(): String? {
        return Settings.Secure.getString(
            Nuovo.instance().context().contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /**
     * Unchecked cast, so asking for the wrong type fails with ClassCastException at the call site.
     */
    fun <T> getSystemServiceByName(name: String): T {
        return Nuovo.instance().context().getSystemService(name) as T
    }

    /**
     * Will give the hardware screen dimensions. This is the actual resolution of the
     * hardware and corresponds to the largest resolution that the device can support.
     *
     * @param context The context
     * @return The actual resolution of the hardware as a [Point]
     */
    fun getScreenSize(context: Context): Point {
        val display = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay

        // Fetch the actual resolution of the hardware
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealSize(display)
        } else {
            d.getSize(display)
        }

        AppLogger.i("Screen Coordinates %s", display.toString())
        return display
    }


    /**
     * On KitKat and later any location mode other than OFF counts as enabled, and a missing
     * setting gives false. Before KitKat any non-empty provider list counts.
     */
    fun isLocationEnabled(context: Context): Boolean {
        return if (isAtLeastKitKat()) {
            var x = false
            try {
                x = Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE
                ) != Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            x
        } else {
            var locationProviders: String?
            locationProviders = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            !TextUtils.isEmpty(locationProviders)
        }
    }

    fun getKeyguardManager(): KeyguardManager? {
        return getSystemServiceByName<KeyguardManager>("keyguard")
    }

    /**
     * Method to check if current device is tablet
     */
    fun isTablet(context: Context): Boolean {
        // The infix `and` binds tighter than `>=`, so the masked size bucket is compared. LARGE
        // and XLARGE both count as tablet.
        return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun getLauncherApps(): LauncherApps? {
        return getSystemServiceByName("launcherapps")
    }

    /**
     * Looks only at the first resolved home activity and drops it when it is this app. The list
     * therefore holds at most one package.
     */
    fun getHomeLauncherPackages(): List<String> {
        val pm = Nuovo.INSTANCE.context().packageManager
        val homeLauncherPackages = mutableListOf<String>()
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

        try {
            val activities = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)

            if (activities.size > 0) {
                if (!TextUtils.equals(
                        activities[0].activityInfo.packageName,
                        Nuovo.INSTANCE.context().packageName
                    )
                ) {
                    homeLauncherPackages.add(activities[0].activityInfo.packageName)
                }
            }
        } catch (ne: NullPointerException) {
            ne.printStackTrace()
        }


        return homeLauncherPackages
    }

    fun getSubscriptionManager(): SubscriptionManager {
        return getSystemServiceByName(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
    }


    fun getTelephonyManager(): TelephonyManager? {
        return getSystemServiceByName("phone")
    }

    fun getUserManager(): UserManager? {
        return getSystemServiceByName("user")
    }

    /**
     * Returns Bundle.EMPTY unless this is Nougat or later and the app is device owner. Callers
     * should treat the result as read-only.
     */
    fun getUserRestrictions(): Bundle? {
        var userRestrictions: Bundle? = Bundle.EMPTY

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (AdminHelper.isDeviceOwner()) {
                try {
                    getDevicePolicyManager()?.let {
                        userRestrictions =
                            it.getUserRestrictions(AdminHelper.getAdminComponent())
                    }
                } catch (e: Exception) {
                    AppLogger.e(
                        e,
                        "Utils#getUserRestrictions Exp while getting user restrictions from DevicePolicyManager :"
                    )
                }
            }
        }

        return userRestrictions
    }

    fun isAtLeastKitKat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    fun isAtLeastLollipop(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    fun isAtLeastMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun isAtLeastOreo(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    fun isAtLeastPie(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    fun isAtLeastQ(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Matches by substring of the lower-cased Build.BRAND, so any brand containing "honor" or
     * "redmi" also counts.
     */
    fun isRestrictedBrand(): Boolean {
        // Common brands with permission restrictions
        val restrictedBrands =
            arrayOf(
                "xiaomi",
                "huawei",
                "oneplus",
                "oppo",
                "vivo",
                "asus",
                "sony",
                "honor",
                "redmi",
                "realme"
            )
        for (brand in restrictedBrands) {
            if (Build.BRAND.lowercase(Locale.getDefault())
                    .contains(brand)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Below Marshmallow there are no battery optimisations, so this reports false.
     */
    fun isIgnoringBatteryOptimizations(context: Context, packageName: String?): Boolean {
        if (!SdkVersions.isMarshmallowOrLater()) return false

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    fun getDefaultSmsPackageName(context: Context): String {
        return try {
            if (SdkVersions.isKitKatOrLater()) {
                val packageName = Telephony.Sms.getDefaultSmsPackage(context)
                AppLogger.d("SMS Package: %s", packageName)
                return packageName
            }
            return ""
        } catch (se: Exception) {
            AppLogger.e(se, "SMS  Intent check failed retrieving package name")
            return ""
        }
    }

    fun queryLeanbackSettingsActivities(applicationPackageName: String): List<ResolveInfo> {
        val intent = Intent()
        intent.addCategory("android.intent.category.LEANBACK_SETTINGS")
        intent.setPackage(applicationPackageName)
        return Nuovo.INSTANCE.context().packageManager.queryIntentActivities(intent, 0)
    }

    fun getWindowBounds(context: Context): Rect {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windowMetrics = windowManager.currentWindowMetrics
        return windowMetrics.bounds
    }

    /**
     * Determines if there's an active network connection
     *
     * @param ctx The context
     * @return Boolean indicating network connectivity
     */
    fun isNetworkConnected(ctx: Context?): Boolean {
        if (ctx == null) return false

        val connectivityManager =
            getConnectivityManager()

        // First check if we have a connected network
        connectivityManager?.let { cm ->
            if (SdkVersions.isQOrLater()) {
                val network = cm.activeNetwork
                val capabilities = cm.getNetworkCapabilities(network)

                capabilities?.let {
                    if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true
                    } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true
                    } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        return true
                    }
                }
            } else {
                // Deprecated path for older API levels
                try {
                    // Before Q, a network that is still connecting also counts as connected.
                    val activeNetwork = cm.activeNetworkInfo
                    activeNetwork?.let {
                        if (it.isConnectedOrConnecting) {
                            return true
                        }
                    }
                } catch (e: Exception) {
                    return false
                }
            }
        }

        return false
    }


    /**
     * Builds an ordered, de-duplicated union. Launcher activities for the current user come first,
     * then any installed package with a normal or leanback launch entry that is not already
     * listed.
     */
    fun getAllLaunchablePackages(): MutableList<String> {
        val context = Nuovo.INSTANCE.context()
        val launchablePackages = getLaunchableOrLeanbackPackages(context)
        // Throws if the launcher-apps service is unavailable.
        val launcherApps = getLauncherApps()!!
        val activityListForProfile =
            launcherApps.getActivityList(null /*all packages*/, Process.myUserHandle())
        val profilePackages = ArrayList<String>(activityListForProfile.size)
        val it = activityListForProfile.iterator()
        while (it.hasNext()) {
            val info = it.next()
            if (!profilePackages.contains(info.componentName.packageName)) {
                profilePackages.add(info.componentName.packageName)
            }
        }

        launchablePackages.forEach {
            val launcherIntent = getLaunchIntent(it)
            val leanbackLaunchIntent = hasLeanbackLauncher(it)
            if ((launcherIntent != null || leanbackLaunchIntent) && !profilePackages.contains(it)) {
                profilePackages.add(it)
            }
        }

        return profilePackages
    }

    /**
     * Defaults to true, so a missing legacy setting reports unknown sources as enabled.
     */
    fun isUnknownSourcesEnabled(context: Context): Boolean {
        var isUnknownSourcesEnabled = true
        return try {
            // On Oreo and later the per-app install permission decides, but the
            // DISALLOW_INSTALL_UNKNOWN_SOURCES restriction always forces false.
            if (isAtLeastOreo()) {
                isUnknownSourcesEnabled = context.packageManager.canRequestPackageInstalls()

                // also honour the user restriction on unknown sources
                val userRestrictions = DeviceUtils.getUserRestrictions()
                try {
                    if (userRestrictions?.getBoolean(
                            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
                            false
                        ) == true
                    ) {
                        isUnknownSourcesEnabled = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    val unknownSourceSettingValue = Settings.Secure.getInt(
                        context.contentResolver,
                        Settings.Secure.INSTALL_NON_MARKET_APPS
                    )
                    // Before Oreo the global setting must be exactly 1.
                    isUnknownSourcesEnabled = unknownSourceSettingValue == 1
                } catch (e1: Settings.SettingNotFoundException) {
                    AppLogger.e("===settings not found===")
                    e1.printStackTrace()
                }
            }
            isUnknownSourcesEnabled
        } catch (e: Exception) {
            AppLogger.e(e, "Exp in isUnknownSourceEnabled")
            isUnknownSourcesEnabled
        }
    }

    /**
     * Starts the Pushy listener so push notifications keep arriving
     * while the app runs in the background.
     *
     * @param ctx - App context
     */
    fun startPushyListening(ctx: Context?) {
        Pushy.listen(ctx)
    }

    /**
     * Stops the Pushy socket service
     *
     * @param ctx - App context
     */
    fun stopPushyService(ctx: Context?) {
        PushyServiceManager.stop(ctx)
    }

    /**
     * Calls the hidden SystemProperties.get(key, "unknown") through reflection. When that gives
     * empty or "unknown", the active policy's OS version is used. The result is "unknown" when
     * there is no policy or that version is null, so it is never null.
     */
    fun getSystemProperty(key: String?): String {
        var value = "unknown"
        try {
            val c = Class.forName("android.os.SystemProperties")
            //Parameters Types
            val paramTypes = arrayOfNulls<Class<*>>(2)
            paramTypes[0] = String::class.java
            paramTypes[1] = String::class.java
            val get = c.getMethod("get", *paramTypes)
            //Parameters
            val params = arrayOfNulls<Any>(2)
            params[0] = key
            params[1] = "unknown"
            value = get.invoke(c /*static*/, *params) as String
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        if (TextUtils.isEmpty(value) || value.equals(
                "unknown",
                ignoreCase = true
            )
        ) {
            val d = DevicePolicyController.getActivePolicy() ?: return "unknown"
            value = d.osVersion
        }

        return value
    }

    /**
     * Returns null when no home activity resolves or when the first match is this app.
     */
    fun getDefaultHomeActivity(context: Context): ResolveInfo? {
        val pm = context.packageManager

        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

        try {
            val activities = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (activities.size > 0) {
                if (!TextUtils.equals(
                        activities[0].activityInfo.packageName,
                        context.packageName
                    )
                ) {
                    return activities[0]
                }
            }
        } catch (ne: NullPointerException) {
            ne.printStackTrace()
        }

        return null
    }

    fun getConnectivityManager(): ConnectivityManager? {
        return getSystemServiceByName<ConnectivityManager>("connectivity")
    }

    /**
     * Converts nested arrays and objects recursively. JSONObject.NULL values are stored as-is, not
     * as Kotlin null.
     */
    @Throws(JSONException::class)
    fun jsonToMap(jsonObject: JSONObject): Map<String, Any> {
        var retMap = HashMap<String, Any>()

        val keySetIterator = jsonObject.keys()
        while (keySetIterator.hasNext()) {
            val key = keySetIterator.next()
            var value = jsonObject[key]
            if (value is JSONArray) {
                value = jsonArrayToList(value as JSONArray)
            } else if (value is JSONObject) {
                value = jsonToMap(value as JSONObject)
            }
            retMap.put(key, value)
        }

        return retMap
    }

    fun getSecureAndroidId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun isPackageInstalled(context: Context, targetPackage: String): Boolean {
        return try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept.
            context.packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA or PackageManager.GET_UNINSTALLED_PACKAGES) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Expects text such as "... 10:15:00+0530". The numeric offset in the text fixes the instant,
     * and UTC applies only where no offset is given. Returns -1 on a parse failure.
     */
    fun parseDateToMillis(dateStr: String?): Long {
        val dateFormat = "yyyy-MM-dd HH:mm:ssZ"
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val dateFormatter = SimpleDateFormat(dateFormat)
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")

        var time = 0L
        try {
            val date = dateFormatter.parse(dateStr)
            time = date.time
        } catch (e: ParseException) {
            AppLogger.i(e, "exp")
            return -1L
        }
        return time
    }

    /**
     * Returns the first activity that handles a dial intent, or "" when there is none or the query
     * fails. The number only gives the intent a tel: URI to resolve.
     */
    fun getDialerPackageName(context: Context): String {
        var packageName = ""
        val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:1234567890"))
        val pm = context.packageManager

        return try {
            val resolveInfos = pm.queryIntentActivities(i, 0)
            AppLogger.d(" Dialer List: %d", resolveInfos.size)
            for (res in resolveInfos) {
                packageName = res.activityInfo.packageName

                AppLogger.i("Dialer Package: %s", packageName)
                break
            }
            return packageName
        } catch (se: Exception) {
            AppLogger.e(se, "Pfd  Intent check failed retrieving package name")
            return ""
        }
    }

    /**
     * True when the package exposes any activity in the LEANBACK_SETTINGS category.
     */
    fun hasLeanbackLauncher(pkg: String): Boolean {
        val intent = Intent()
        intent.addCategory("android.intent.category.LEANBACK_SETTINGS")
        intent.setPackage(pkg)
        val list = Nuovo.INSTANCE.context().packageManager.queryIntentActivities(intent, 0)
        return !list.isEmpty()
    }

    fun getDevicePolicyManager(): DevicePolicyManager? {
        return getSystemServiceByName<DevicePolicyManager>(Context.DEVICE_POLICY_SERVICE)
    }

    /**
     * The shareable URI together with the read/write grant lets the installer open the APK.
     * Failures are only logged.
     */
    fun installApk(context: Context, updatePath: String) {
        try {
            val apkFile = File(updatePath)
            val intent = Intent(Intent.ACTION_VIEW)
            val data: Uri = FileUriHelper.toShareableUri(apkFile)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(data, "application/vnd.android.package-archive")
            // let the installer read the file uri
            FileUriHelper.addReadWriteFlags(intent)
            context.startActivity(intent)
        } catch (ae: Exception) {
            AppLogger.e(ae, "Exception")
        }
    }

    fun isOwnPackage(packageName: String?): Boolean {
        return TextUtils.equals(
            packageName,
            Nuovo.INSTANCE.context().packageName
        )
    }

    /**
     * Falls back to "(unknown)" when there is no application info.
     */
    fun getAppLabel(): String {
        val context: Context = Nuovo.INSTANCE.context()
        val applicationInfo = try {
            context.applicationInfo
        } catch (ignored: PackageManager.NameNotFoundException) {
            null
        }
        val pm: PackageManager = context.packageManager
        return (applicationInfo?.let { pm.getApplicationLabel(it) } ?: "(unknown)")
            .toString()
    }

    /**
     * Will give the device serial number, with permission check.
     *
     * @return The serial number
     */
    fun getSerialNumber(): String {
        return try {
            if (!PermissionUtils.isPermissionGranted(
                    PermissionUtils.Permission.READ_PHONE_STATE.manifestName
                )
            ) {
                return "unknown"
            }
            // Oreo and later need the permission checked above for getSerial. Older versions read
            // the static Build.SERIAL field.
            if (SdkVersions.isOreoOrLater()) Build.getSerial() else Build.SERIAL
        } catch (ignored: Throwable) {
            "unknown"
        }
    }

    /**
     * Random UUID in its 36-character text form.
     */
    fun generateUuid(): String? {
        return UUID.randomUUID().toString()
    }

    /**
     * The Xiaomi and Samsung attempts fall through to the generic data-usage screen when they
     * fail. A Huawei failure, or a failure of the generic launch, goes to the outer catch and
     * shows a toast.
     */
    fun openMobileDataSettings(context: Context) {
        try {
            if (DeviceUtils.isHuawei()) {
                val intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivityWithLockTask(context, intent)
                return
            } else if (DeviceUtils.isXiaomi()) {
                try {
                    val intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                        .setClassName(
                            "com.android.phone",
                            "com.android.phone.settings.MobileNetworkSettings"
                        )
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityWithLockTask(context, intent)
                    return
                } catch (e: ActivityNotFoundException) {
                    AppLogger.d("For Xiaomi ANF found for Mobile data screen")
                }
            } else if (DeviceUtils.isSamsung()) {
                try {
                    val intent = Intent(Settings.ACTION_DATA_USAGE_SETTINGS)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityWithLockTask(context, intent)
                    return
                } catch (e: Exception) {
                    AppLogger.e(e, "for Samsung device")
                }

            }

            val intent: Intent =
                Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setClassName(
                    "com.android.settings",
                    "com.android.settings.Settings\$DataUsageSummaryActivity"
                )
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityWithLockTask(context, intent)

        } catch (e: Exception) {
            Toast.makeText(
                context,
                R.string.cannot_launch_mobile_data_screen,
                Toast.LENGTH_LONG
            ).show()

            AppLogger.d("Got exception while launch mobile data screen - %s", e.localizedMessage)
        }
    }

    fun runDeleteAppWorker(context: Context) {
        try {
            DeleteAppJobWorker.scheduleOneTimeJob()
        } catch (ignored: Exception) {
        }
    }

    fun toJsonString(request: DeviceInfoRequest?): String {
        return try {
            Gson().toJson(request)
        } catch (ignored: Throwable) {
            ""
        }
    }

    /**
     * Falls back to the leanback launch intent so that TV-only apps also count as launchable.
     */
    fun getLaunchIntent(pkg: String): Intent? {
        val pm = Nuovo.INSTANCE.context().packageManager
        var launchIntent: Intent? = pm.getLaunchIntentForPackage(pkg)
        if (launchIntent == null && SdkVersions.isLollipopOrLater()) {
            launchIntent = pm.getLeanbackLaunchIntentForPackage(pkg)
        }

        return launchIntent
    }

    /**
     * Returns the text after the first "c=" in the URL query. For "c=abc" the parts are ["",
     * "abc"], so "abc" is returned. For a bare "c=" both parts are empty and are trimmed away, so
     * the result is null.
     */
    fun extractParamValue(linkName: String?): String? {
        return if (TextUtils.isEmpty(linkName)) {
            null
        } else {
            try {
                val query = URL(linkName).query
                if (!TextUtils.isEmpty(query)) {
                    val parts = query.split("c=".toRegex()).toTypedArray()
                    // Kotlin split keeps trailing empty strings, so they are dropped here before
                    // checking that a second part exists.
                    var lastNonEmpty = parts.size - 1
                    while (lastNonEmpty >= 0 && TextUtils.isEmpty(parts[lastNonEmpty])) {
                        lastNonEmpty--
                    }
                    val lastValue = Arrays.copyOf(
                        parts,
                        lastNonEmpty + 1
                    )
                    if (lastValue.size > 1) {
                        return lastValue[1]
                    }
                }
                null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun setComponentEnabled(context: Context, enabled: Boolean, clazz: Class<*>?) {
        val newState =
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // A null class throws before the try block, so it is not logged.
        val componentName = ComponentName(context, clazz!!)
        try {
            context.packageManager
                .setComponentEnabledSetting(
                    componentName,
                    newState,
                    PackageManager.DONT_KILL_APP
                )
        } catch (e: Exception) {
            AppLogger.e(
                e,
                String.format(
                    "Exception while enable = %s for component %s ", enabled,
                    componentName.flattenToString()
                )
            )
        }
    }

    /**
     * Shows or hides this app's launcher entries.
     */
    fun setAgentIconVisible(context: Context, visible: Boolean) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val state = if (visible) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        for (info in context.packageManager.queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS)) {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, info.activityInfo.name), state, PackageManager.DONT_KILL_APP
            )
        }
    }

    /**
     * A null package name or any failure gives null.
     */
    fun getLaunchIntentForPackage(packageName: String?): Intent? {
        var result: Intent? = null
        try {
            val pm = Nuovo.instance().context().packageManager

            result = pm.getLaunchIntentForPackage(packageName!!)
        } catch (e: Exception) {
        }

        return result
    }

    /**
     * With all=false only permissions whose base protection level is dangerous are kept. A
     * NameNotFoundException, for the package or for an unknown permission name, ends the scan and
     * returns what was collected so far.
     */
    fun getRequestedPermissions(packageName: String, all: Boolean): List<String> {
        val requestedPermissions: MutableList<String> = ArrayList()

        try {
            val info =
                Nuovo.instance().context().packageManager?.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS
                )

            val requestedPermissionsArray = info?.requestedPermissions

            if (requestedPermissionsArray != null && !requestedPermissionsArray.isEmpty()) {
                if (all) {
                    requestedPermissions.addAll(requestedPermissionsArray)
                } else {
                    for (requestedPermission in requestedPermissionsArray) {
                        val permissionInfo =
                            Nuovo.instance().context().packageManager
                                .getPermissionInfo(requestedPermission, 0)
                        if (permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS) {
                            requestedPermissions.add(requestedPermission)
                        }
                    }
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        return requestedPermissions
    }

    fun isPackageAvailable(
        context: Context,
        packageName: String?,
        includeSignatures: Boolean
    ): Boolean {
        // With the flag set, packages uninstalled with their data kept also count as available.
        val flags =
            if (includeSignatures) PackageManager.GET_META_DATA or PackageManager.GET_UNINSTALLED_PACKAGES else PackageManager.GET_META_DATA

        try {
            val packageManager: PackageManager = context.getPackageManager()
            // A null packageName throws here, outside the NameNotFoundException catch.
            packageManager.getPackageInfo(packageName!!, flags)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Opens the system prompt for this app's own package, whatever context is passed. Below
     * Marshmallow it does nothing.
     */
    fun requestBatteryOptimizationExemption(context: Context) {
        if (SdkVersions.isMarshmallowOrLater()) {
            try {
                val powerWhitelistIntent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                )
                    .setData(Uri.parse("package:" + Nuovo.instance().context().packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(powerWhitelistIntent)
            } catch (ex: Exception) {
                AppLogger.e(ex, "EXP while asking battery optimisation")
            }
        }
    }

    @Throws(JSONException::class)
    fun parseJsonObject(json: JSONObject): Map<String, Any> {
        var retMap: Map<String, Any> = HashMap()

        // A JSONObject.NULL input yields an empty map.
        if (json != JSONObject.NULL) {
            retMap = jsonToMap(json)
        }
        return retMap
    }

    /**
     * Same recursion as jsonToMap, so nested objects become maps and nested arrays become lists.
     */
    @Throws(JSONException::class)
    fun jsonArrayToList(array: JSONArray): List<Any?> {
        val list: MutableList<Any?> = ArrayList()
        for (i in 0 until array.length()) {
            var value = array[i]
            if (value is JSONArray) {
                value = jsonArrayToList(value)
            } else if (value is JSONObject) {
                value = jsonToMap(value)
            }
            list.add(value)
        }
        return list
    }

    /**
     * Debug method to dump an intent contents.
     *
     * @param i the Intent to dump.
     */
    fun dumpIntent(i: Intent) {
        AppLogger.e("------- Dumping Intent start -------")
        AppLogger.e("Intent Action:: %s", i.action)

        val bundle = i.extras
        if (bundle != null) {
            val keys = bundle.keySet()
            val it: Iterator<String> = keys.iterator()
            while (it.hasNext()) {
                val key = it.next()
                AppLogger.e("[" + key + "=" + bundle.get(key) + "]")
            }
        }
        AppLogger.e("------- Dumping Intent end -------")
    }

    fun hasSystemFeature(context: Context, feature: String?): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature(feature!!)
    }

    /**
     * Strictly greater, so with start 1000 and timeout 500 the result is false at 1500 and true at
     * 1501.
     */
    fun hasElapsed(startTime: Long, timeout: Long): Boolean {
        return try {
            System.currentTimeMillis() - startTime > timeout
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Works in two ways. When the package still has a launch intent, its component is stored and
     * then toggled. When it has none, the stored component is toggled instead.
     */
    fun setLauncherIconEnabled(context: Context, toEnable: Boolean) {
        try {
            val currentPackageName = context.packageName
            val intent: Intent? = DeviceUtils.getLaunchIntentForPackage(currentPackageName)
            if (intent != null) {
                val newState =
                    if (toEnable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED

                val component: ComponentName? = intent.getComponent()
                if (component != null) {
                    try {
                        // The component is saved before it is toggled. Once the launcher activity
                        // is disabled, the package may no longer yield a launch intent, and this
                        // stored value is then the only way to re-enable it.
                        SecurePreferences.putValue(
                            "key_launcher_component",
                            component.flattenToString()
                        )
                        // DONT_KILL_APP keeps the host process running while its own component
                        // state changes.
                        val writeMode =
                            PackageManager.DONT_KILL_APP
                        context.packageManager
                            .setComponentEnabledSetting(component, newState, writeMode)

                        AppLogger.i(
                            "Host app launcher icon %s",
                            if (!toEnable) "DISABLED" else "ENABLED"
                        )
                    } catch (e: Exception) {
                        AppLogger.e(
                            e,
                            String.format(
                                "Exception while enable = %s for component %s ",
                                toEnable,
                                component.flattenToString()
                            )
                        )
                    }
                }
            } else {

                // Reached when no launch intent is found. Without a stored component nothing is
                // changed and only a log line is written.
                if (!TextUtils.isEmpty(
                        SecurePreferences.getString(
                            "key_launcher_component",
                            null
                        )
                    )
                ) {
                    AppLogger.i("found stored launcher component for host app")


                    val component: ComponentName? =
                        ComponentName.unflattenFromString(
                            SecurePreferences.getString(
                                "key_launcher_component",
                                null
                            )!!
                        )


                    val newState =
                        if (toEnable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    val writeMode = PackageManager.DONT_KILL_APP


                    if (component != null) {
                        try {
                            context.packageManager
                                .setComponentEnabledSetting(component, newState, writeMode)

                            AppLogger.i(
                                "Host app launcher icon %s",
                                if (!toEnable) "DISABLED" else "ENABLED"
                            )
                        } catch (e: Exception) {
                            AppLogger.e(
                                e,
                                String.format(
                                    "Exception while enable = %s for component %s ",
                                    toEnable,
                                    component.flattenToString()
                                )
                            )
                        }
                    } else {
                        AppLogger.i("not found comp in launcher intent for host app")
                    }
                } else {
                    AppLogger.i("not found launch intent or component for host app")
                }
            }
        } catch (e: Exception) {
            AppLogger.e(e, "exception while handle launcher component")
        }
    }

    /**
     * Only an explicit ENABLED state counts. A component left in its manifest default state reads
     * as DEFAULT, so this returns false for it.
     */
    fun isComponentEnabled(clazz: Class<*>): Boolean {
        return try {
            val packageManager: PackageManager =
                Nuovo.instance().context().packageManager
            packageManager.getComponentEnabledSetting(
                ComponentName(
                    Nuovo.instance().context(),
                    clazz
                )
            ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } catch (ignored: Exception) {
            //not enabled
            false
        }
    }

    /**
     * The result comes back to the activity's onActivityResult with request code 1007.
     */
    fun openUnknownSourcesSettings(activity: Activity) {
        try {
            //show to the user setting screen to enable unknown sources
            if (isAtLeastOreo()) {
                activity.startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                    1007
                )
            } else {
                activity.startActivityForResult(
                    Intent(Settings.ACTION_SECURITY_SETTINGS),
                    1007
                )
            }
        } catch (ignore: ActivityNotFoundException) {
            AppLogger.d("Could not start settings activity")
        }
    }

    /**
     * Always returns true. A failure of the plain fallback launch propagates to the caller as an
     * exception.
     */
    private fun startActivityWithLockTask(context: Context, intent: Intent): Boolean {
        if (SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner()) {
            try {
                val activityOptions = ActivityOptions.makeBasic()
                activityOptions.setLockTaskEnabled(true)
                context.startActivity(intent, activityOptions.toBundle())
                return true
            } catch (e: Exception) {
                context.startActivity(intent)
                return true
            }
        } else {
            context.startActivity(intent)
            return true
        }
    }

    /**
     * On Android S and later CLEAR_TOP is added to the given flags. Otherwise they are returned
     * unchanged.
     */
    fun applyIntentFlags(flags: Int): Int {
        return if (SdkVersions.isSOrLater()) flags.or(Intent.FLAG_ACTIVITY_CLEAR_TOP) else flags
    }

    /**
     * True when there is no stored snapshot, when it is empty, or when the request cannot be
     * serialised. Otherwise the Gson JSON strings are compared exactly, so any differing field
     * value counts as a change.
     */
    fun hasDeviceInfoChanged(request: DeviceInfoRequest?): Boolean {
        val latestSignature: String =
            SecurePreferences.getString("key_device_info_data", null) ?: return true
        if (TextUtils.isEmpty(latestSignature)) {
            return true
        }
        val currSignature: String = DeviceUtils.toJsonString(request)
        if (TextUtils.isEmpty(currSignature)) {
            return true
        }
        return !TextUtils.equals(latestSignature, currSignature)
    }

    /**
     * A package counts when it has a normal or leanback launch intent, or any LEANBACK_SETTINGS
     * activity.
     */
    fun getLaunchableOrLeanbackPackages(context: Context): List<String> {
        val packages = context.packageManager.getInstalledApplications(0)
        val launchablePackages: MutableList<String> = ArrayList()

        packages.forEach {
            val packageName = it.packageName
            val launchIntent = getLaunchIntent(packageName)
            val leanbackLaunchIntent = hasLeanbackLauncher(packageName)
            if (launchIntent != null || leanbackLaunchIntent) {
                launchablePackages.add(packageName)
            }
        }

        return launchablePackages
    }

    /**
     * Leanback launch intents exist only from Lollipop, so earlier versions return null.
     */
    fun getLeanbackLaunchIntent(pkg: String): Intent? {
        val pm = Nuovo.INSTANCE.context().packageManager
        return if (SdkVersions.isLollipopOrLater()) {
            pm.getLeanbackLaunchIntentForPackage(pkg)
        } else {
            null
        }
    }

    /**
     * Feature switch; currently always off.
     */
    fun isFeatureDisabled(): Boolean {
        return false
    }
}
