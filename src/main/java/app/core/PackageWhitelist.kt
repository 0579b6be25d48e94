/*
 * Builds the package whitelist from fixed constants, this app's own package, and names looked up
 * at call time: the default SMS app, the dialer, the default home activity and
 * WebAppEngine.simToolkitPackages. Because these lookups run on every call to
 * getWhitelistedPackages, a change of default SMS, dialer or home app shows up in the next result.
 * The remaining constants and the ActivityNames names are not added by getWhitelistedPackages.
 */
package app.core

import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp.WebAppEngine
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

object PackageWhitelist {
    fun getWhitelistedPackages(): ArrayList<String> {
        // A new ArrayList is built on each call, so a caller can modify the result without
        // affecting later calls.
        var whiteListed: ArrayList<String> = ArrayList<String>()
        whiteListed.add(SYSTEM_UI)
        whiteListed.add(SWIFTKEY)
        whiteListed.add(WEBVIEW)
        whiteListed.add(GOOGLE_WEBVIEW)
        whiteListed.add(TRACEUR)
        whiteListed.add(SAMSUNG_ACCESSIBILITY)
        whiteListed.add("com.samsung.android.lool")
        whiteListed.add("com.samsung.android.app.watchmanagerstub")
        whiteListed.add(CHROME)
        /**
         * Add our own package
         */
        whiteListed.add(Nuovo.INSTANCE.context().packageName)

        // SMS
        val self = DeviceUtils.getDefaultSmsPackageName(Nuovo.INSTANCE.context())
        // The SMS and dialer lookups may return null or an empty string; such results are skipped,
        // so neither lookup adds a null or empty entry.
        if (!TextUtils.isEmpty(self)) {
            whiteListed.add(self!!)
        }

        val dialer = DeviceUtils.getDialerPackageName(Nuovo.INSTANCE.context())
        if (!TextUtils.isEmpty(dialer) ) {
            whiteListed.add(dialer!!)
        }

        // For incoming call
        whiteListed.add(PHONE)
        whiteListed.add(MOTOROLA_SIM_PREFS)
        whiteListed.add(INCALL_UI)
        whiteListed.add(ASUS_INCALL_UI)
        whiteListed.add(PROCESS_ACORE)
        whiteListed.add(SAMSUNG_INCALL_UI)
        whiteListed.add(TELECOM)

        // Samsung specific whitelist
        if (DeviceUtils.isSamsung()) {
            // SAMSUNG_INCALL_UI was already added above and ArrayList keeps duplicates, so when
            // DeviceUtils.isSamsung() is true it appears twice.
            whiteListed.add(SAMSUNG_INCALL_UI)
            whiteListed.add(SAMSUNG_CONTACTS)
        }
        whiteListed.addAll(WebAppEngine.simToolkitPackages)

        // Whatever package DeviceUtils reports as the default home activity joins the list, even
        // if it matches none of the constants.
        val activityInfo = DeviceUtils.getDefaultHomeActivity(Nuovo.INSTANCE.context())
        if (activityInfo != null) {
            whiteListed.add(activityInfo.activityInfo.packageName)
        }

        return whiteListed
    }

    object ActivityNames {
        /**
         * The templates join compile-time constants, so these stay const; for example,
         * SYSTEM_UPDATE_ACTIVITY is the GMS value followed by ".update.SystemUpdateActivity".
         */
        const val SYSTEM_UPDATE_ACTIVITY = "$GMS.update.SystemUpdateActivity"
        const val TRANSSION_ADVANCED_CONFIG_ACTIVITY = "$TRANSSION_POWER_CENTER.view.AdvancedConfigActivity"
        const val MIUI_ENTERPRISE_ACTIVATION_ACTIVITY = "com.miui.enterprise.settings.EntActivationSettingsActivity"
    }

    const val MOTOROLA_SIM_PREFS = "com.motorola.android.providers.userpreferredsim"
    const val PHONE = "com.android.phone"
    const val INCALL_UI = "com.android.incallui"
    const val ASUS_INCALL_UI = "com.asus.asusincallui"
    const val PROCESS_ACORE = "android.process.acore"
    const val TELECOM = "com.android.server.telecom"
    const val SETTINGS = "com.android.settings"
    const val TV_SETTINGS = "com.android.tv.settings"
    const val SYSTEM_UI = "com.android.systemui"
    const val SAMSUNG_INCALL_UI = "com.samsung.android.incallui"
    const val SAMSUNG_CONTACTS = "com.samsung.android.contacts"
    const val VENDING = "com.android.vending"
    const val GOOGLE_SEARCH = "com.google.android.googlequicksearchbox"
    const val STK = "com.android.stk"
    const val SAMSUNG_BROWSER = "com.sec.android.app.sbrowser"
    const val GMS = "com.google.android.gms"
    const val SWIFTKEY = "com.touchtype.swiftkey"
    const val WEBVIEW = "com.android.webview"
    const val GOOGLE_WEBVIEW = "com.google.android.webview"
    const val TRACEUR = "com.android.traceur"
    const val SAMSUNG_ACCESSIBILITY = "com.samsung.accessibility"
    const val CHROME = "com.android.chrome"

    //Transsion package names
    const val TRANSSION_POWER_CENTER = "com.transsion.powercenter"
    const val TRANSSION_BATTERY_LAB = "com.transsion.batterylab"
}
