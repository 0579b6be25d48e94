/*
 * Exposes methods to page JavaScript through the @JavascriptInterface annotation and forwards all
 * but two of them to a JsCallback given at construction. When no callback was given, an action is
 * only logged and a query returns a fixed default, so the page gets an answer instead of an
 * exception. getAndroidId and logToConsole are the two exceptions: the first reads the secure
 * settings directly through the stored context, and the second only writes to the log. The page
 * decides the order of calls, and nothing here keeps state between them.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

/**
 * Either argument may be null. The callback is fixed for the object's life, and the context is
 * read only by getAndroidId.
 */
internal class WebAppJsInterface internal constructor(
    private var context: Context?,
    private val callback: JsCallback?
) {

    /**
     * Only methods that carry this annotation are reachable from JavaScript once the object is
     * added to a WebView. WebView calls them off the main thread, so callback implementations must
     * not assume they run on the UI thread.
     */
    @JavascriptInterface
    fun onTOSAccepted() {
        AppLogger.i("JS interface called for onTOSAccepted")
        if (callback != null) {
            callback.onTOSAccepted()
        } else {
            AppLogger.i(" JS Interface Callback Not found for onTOSAccepted")
        }
    }

    @JavascriptInterface
    fun onLocationTOSAccepted() {
        AppLogger.i("JS interface called for onLocationTOSAccepted")
        if (callback != null) {
            callback.onLocationTOSAccepted()
        } else {
            AppLogger.i(" JS Interface Callback Not found for onLocationTOSAccepted")
        }
    }

    @JavascriptInterface
    fun onTOSDone() {
        AppLogger.i("JS interface called for onTOSDone")
        if (callback != null) {
            callback.onTOSDone()
        } else {
            AppLogger.i(" JS Interface Callback Not found for onTOSDone")
        }
    }

    @JavascriptInterface
    fun onTOSRejected() {
        AppLogger.i("JS interface called for onTOSRejected")
        if (callback != null) {
            callback.onTOSRejected()
        } else {
            AppLogger.i(" JS Interface Callback Not found for onTOSRejected")
        }
    }

    /**
     * The answer is logged after it is computed, so without a callback the log shows false.
     */
    @JavascriptInterface
    fun isTOSAccepted(): Boolean {
        val value = if (callback != null) {
            callback.isTOSAccepted()
        } else {
            AppLogger.i(" JS Interface Callback Not found for isTOSAccepted")
            false
        }
        AppLogger.i("JS interface called for isTOSAccepted and returned - %s", value)
        return value
    }

    @JavascriptInterface
    fun dialPhone(phoneNumber: String) {
        AppLogger.i("Dial Phone number JS interface called")
        if (callback != null) {
            callback.dialPhone(phoneNumber)
        } else {
            AppLogger.i(" JS Interface Callback Not found for dialPhone")
        }
    }

    @JavascriptInterface
    fun launchPhone() {
        AppLogger.i(" Launch Phone ")
        if (callback != null) {
            callback.launchPhone()
        } else {
            AppLogger.i(" JS Interface Callback Not found")
        }
    }

    /**
     * The code is logged before the callback is consulted. Without a callback the answer is false.
     */
    @JavascriptInterface
    fun isCodeUsed(code: String?): Boolean {
        AppLogger.i("JS interface called for isCodeUsed = %s", code)
        return if (callback != null) {
            callback.isCodeUsed(code)
        } else {
            AppLogger.i(" JS Interface Callback Not found for isCodeUsed")
            false
        }
    }

    /**
     * The code, the date and the reason are forwarded unchanged. Nothing is checked here, so any
     * validation rests with the callback; unlockWithAutoLock below works the same way.
     */
    @JavascriptInterface
    fun extendNextLockDate(code: String?, newLockDate: Long, reason: String?) {
        AppLogger.i("JS interface called for extendNextLockDate")
        if (callback != null) {
            callback.extendNextLockDate(code, newLockDate, reason)
        } else {
            AppLogger.i(" JS Interface Callback Not found for extendNextLockDate")
        }
    }

    @JavascriptInterface
    fun unlockWithAutoLock(code: String?, lockDate: Long, reason: String?) {
        AppLogger.i("JS interface called for unlockWithAutoLock")
        if (callback != null) {
            callback.unlockWithAutoLock(code, lockDate, reason)
        } else {
            AppLogger.i(" JS Interface Callback Not found for unlockWithAutoLock")
        }
    }

    /**
     * Without a callback this returns -1, and getLockDate below returns -1L in the same case.
     */
    @JavascriptInterface
    fun getLockReason(): Int {
        return if (callback != null) {
            callback.lockReason
        } else {
            AppLogger.i(" JS Interface Callback Not found for getReason")
            -1
        }
    }

    @JavascriptInterface
    fun getLockDate(): Long {
        return if (callback != null) {
            callback.lockDate
        } else {
            AppLogger.i(" JS Interface Callback Not found for getReason")
            -1L
        }
    }

    @JavascriptInterface
    fun getHomePageSettings(): String? {
        AppLogger.i("JS interface called for getHomePageSettings")
        return if (callback != null) {
            callback.getHomePageSettings()
        } else {
            AppLogger.i(" JS Interface Callback Not found for getHomePageSettings")
            null
        }
    }

    /**
     * Unlike the other boolean queries, the fallback here is true, so a page with no callback
     * behind it is told a SIM is present.
     */
    @JavascriptInterface
    fun isSIMAvailable(): Boolean {
        AppLogger.i("JS interface called for isSIMAvailable")
        return if (callback != null) {
            callback.isSIMAvailable
        } else {
            AppLogger.i(" JS Interface Callback Not found for isSIMAvailable")
            true
        }
    }

    /**
     * Both IMSI getters return null without a callback, so the page must handle null for either
     * slot.
     */
    @JavascriptInterface
    fun getSIM1IMSI(): String? {
        AppLogger.i("JS interface called for getSIM1IMSI")
        return if (callback != null) {
            callback.getSIM1IMSI()
        } else {
            AppLogger.i(" JS Interface Callback Not found for getSIM1IMSI")
            null
        }
    }

    @JavascriptInterface
    fun getSIM2IMSI(): String? {
        AppLogger.i("JS interface called for getSIM2IMSI")
        return if (callback != null) {
            callback.getSIM2IMSI()
        } else {
            AppLogger.i(" JS Interface Callback Not found for getSIM2IMSI")
            null
        }
    }

    /**
     * Passes the code straight to the callback; any decision about it is made there.
     */
    @JavascriptInterface
    fun unlock(code: String?) {
        AppLogger.i(" Unlocking Offline using Code")
        if (callback != null) {
            callback.unlock(code)
        } else {
            AppLogger.i(" JS Interface Callback Not found")
        }
    }

    @JavascriptInterface
    fun launchSms() {
        AppLogger.i(" Launch SMS ")
        if (callback != null) {
            callback.launchSms()
        } else {
            AppLogger.i(" JS Interface Callback Not found")
        }
    }

    @JavascriptInterface
    fun launchUSSDCode(ussdCode: String?) {
        AppLogger.i(" Launch USSD Code")
        if (callback != null) {
            callback.launchUSSDCode(ussdCode)
        } else {
            AppLogger.i(" JS Interface Callback Not found")
        }
    }

    @JavascriptInterface
    fun openSIMToolkit() {
        AppLogger.i(" Launch SIM Toolkit ")
        if (callback != null) {
            callback.openSIMToolkit()
        } else {
            AppLogger.i(" JS Interface Callback Not found")
        }
    }

    @JavascriptInterface
    fun isAppAvailableToLaunch(packageName: String?): Boolean {
        AppLogger.i("isAppAvailableToLaunch JS interface called")
        return if (callback != null) {
            callback.isAppAvailableToLaunch(packageName)
        } else {
            AppLogger.i(" JS Interface Callback Not found for isAppAvailableToLaunch")
            false
        }
    }

    @JavascriptInterface
    fun launchAppWithPackage(packageName: String?) {
        AppLogger.i("lJS interface called for package = %s", packageName)
        if (callback != null) {
            callback.launchAppWithPackage(packageName)
        } else {
            AppLogger.i(" JS Interface Callback Not found for launchApp")
        }
    }

    /**
     * Reads ANDROID_ID directly from Settings.Secure instead of going through the callback.
     * context!! throws if the object was built with a null context.
     */
    @JavascriptInterface
    fun getAndroidId(): String {
        return Settings.Secure.getString(
            context!!.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    @JavascriptInterface
    fun logToConsole(message: String?) {
        // TextUtils.isEmpty is true for both null and "", so neither is logged.
        if (!TextUtils.isEmpty(message)) {
            AppLogger.i("JS Log: %s", message)
        }
    }

    @JavascriptInterface
    fun getDeviceLocal(): String? {
        AppLogger.i("JS interface called for getDeviceLocal")
        return if (callback != null) {
            callback.getDeviceLocal()
        } else {
            AppLogger.i(" JS Interface Callback Not found for getDeviceLocal")
            null
        }
    }

    /**
     * Implemented by the host to carry out what the page asks for. The three val members are read
     * on every page request, so an implementation may compute them freshly each time.
     */
    interface JsCallback {
        fun isTOSAccepted(): Boolean

        fun onTOSAccepted()

        fun onTOSDone()

        fun onTOSRejected()

        fun dialPhone(phoneNumber: String)

        fun isCodeUsed(code: String?): Boolean

        fun extendNextLockDate(code: String?, newLockDate: Long, reason: String?)

        fun unlockWithAutoLock(code: String?, lockDate: Long, reason: String?)

        val lockReason: Int

        val lockDate: Long

        fun launchPhone()

        fun unlock(code: String?)

        val isSIMAvailable: Boolean

        fun getSIM1IMSI(): String?

        fun getSIM2IMSI(): String?

        fun launchSms()

        fun launchUSSDCode(ussdCode: String?)

        fun openSIMToolkit()

        fun isAppAvailableToLaunch(packageName: String?): Boolean

        fun launchAppWithPackage(packageName: String?)

        fun getHomePageSettings(): String?

        fun onLocationTOSAccepted()

        fun getDeviceLocal(): String?
    }
}
