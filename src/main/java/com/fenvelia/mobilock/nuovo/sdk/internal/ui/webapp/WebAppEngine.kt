/*
 * Hosts a lock-screen web page in a WebView and gives its JavaScript, under the name "nuovo",
 * access to native device operations through the inner JsBridge. Construction runs setup, which
 * configures settings, cookies and both clients and registers a WebAppJsInterface that wraps a
 * JsBridge. Callers then call load with a URL and a WebAppBridge: the URL becomes currentUrl,
 * which isSameOrigin uses as the home origin, and the listener receives progress, loading and
 * error updates from the clients. Each loadUrl and reload first chooses the cache mode from
 * connectivity, so an offline device loads only from cache. JsBridge handles unlock codes, lock
 * schedules, app launching, dialing and USSD, and passes terms-of-service events to the listener
 * given to setTosListener.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PhoneCallMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.models.UsedCodes
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SimStateHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import app.checkin.DeviceStateManager
import valtalor.ValtaLorManager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.Locale

class WebAppEngine @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr) {

    /**
     * Assigned in setup, which init runs, so it is set before any loadUrl; updateCacheMode
     * dereferences it with !!.
     */
    private var webSettings: WebSettings? = null
    private var cookieManager: CookieManager? = null
    /**
     * Set only by load. The clients dereference it with !!, so load must be called before a page
     * starts loading or reports progress.
     */
    private var pageListener: WebAppBridge? = null
    /**
     * Last URL passed to load; used to skip repeated loads and as the home origin in isSameOrigin.
     */
    private var currentUrl: String? = null
    /**
     * Optional; when it is null the terms-of-service events from JavaScript are dropped.
     */
    private var hostCallbackHandler: WebAppTosListener? = null

    init {
        setup(context)
    }

    /**
     * The cache mode is refreshed before every navigation, so a page requested while offline is
     * served from cache only.
     */
    override fun loadUrl(url: String) {
        updateCacheMode()
        super.loadUrl(url)
    }

    override fun reload() {
        updateCacheMode()
        super.reload()
    }

    /**
     * Checks only the head of the shared simToolkitPackages list. If that package has no launch
     * intent, it is removed and the search recurses. Example: if "com.android.stk" cannot be
     * launched, it is dropped for the rest of the process and "com.android.stk2" is tried next.
     * Returns null once the list is empty.
     */
    private fun findSimToolkitPackage(): String? {
        val context = Nuovo.instance().context()
        val packageManager = context.packageManager
        if (simToolkitPackages.size > 0) {
            val packageName = simToolkitPackages[0]

            val simToolkitPackage = packageManager.getLaunchIntentForPackage(packageName)

            if (simToolkitPackage != null) {
                return packageName // Found, return it
            } else {
                simToolkitPackages.removeAt(0) // Not launchable, drop it
                return findSimToolkitPackage()
            }

        }

        return null
    }

    /**
     * Child views are removed before destroy; the view cannot be used after this call.
     */
    fun cleanup() {
        removeAllViews()
        destroy()
    }

    private inner class WebAppChromeClient : WebChromeClient() {

        /**
         * Opens no new window. It asks for the focused link's href through a message taken from
         * the view's handler, returns false when there is no "url" or the host differs from home,
         * and otherwise loads the link in this same view. resultMsg is never sent.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val newWebView = view.handler.obtainMessage()
            view.requestFocusNodeHref(newWebView)
            val href = newWebView.data.getString("url") ?: return false
            if (!isSameOrigin(Uri.parse(href))) return false

            view.loadUrl(href)
            return true
        }

        /**
         * Every origin gets geolocation; the third argument true retains the grant, so the prompt
         * is not shown again for that origin.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            callback.invoke(origin, true, true)
        }

        /**
         * All other web permission requests, such as camera or microphone, are refused.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            request.deny()
        }

        /**
         * Progress, from 0 to 100, is forwarded to the listener given to load.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            pageListener!!.setProgress(newProgress)
        }
    }

    /**
     * Shared by both error callbacks, so an unsupported-scheme error is filtered the same way on
     * every API level.
     */
    private fun handleReceivedError(errorCode: Int) {
        if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) { // Unsupported schemes are not reported
            return
        }
        pageListener!!.setErrorCode(errorCode)
    }

    private inner class WebAppClient : WebViewClient() {

        /**
         * URL from the latest onPageStarted, used to tell a main-page failure from a sub-resource
         * failure.
         */
        private var lastUrl: String? = null

        override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
            super.onPageStarted(view, url, favIcon)
            lastUrl = url
            pageListener!!.setLoading(true)
        }

        /**
         * Acts only below M. From M on, the request-based overload below reports errors, so this
         * guard keeps an error from being reported twice.
         */
        @Deprecated("")
        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleReceivedError(errorCode)
            }
        }

        /**
         * Reports only when the failing request is the page itself, matched against either the
         * view's URL or lastUrl. A missing image or script on a page that loaded does not raise an
         * error.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val webResourceRequest = request.url.toString()
                if (TextUtils.equals(view.url, webResourceRequest) ||
                        TextUtils.equals(lastUrl, webResourceRequest)) {
                    // We need to block the error only for the blank page
                    // and not for page not found for request resource
                    handleReceivedError(error.errorCode)
                }
            }
        }

        // Redirects are followed, so a home page that its server moves (e.g. to https) still loads.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !request.isRedirect && !isSameOrigin(request.url)
    }

    // Only pages of the home page's host get the bridge.
    private fun isSameOrigin(target: Uri): Boolean {
        val home = Uri.parse(currentUrl ?: return false)
        return target.host.equals(home.host, ignoreCase = true) && target.port == home.port
    }

    /**
     * An instance is passed to WebAppJsInterface in setup; these methods make up the native side
     * of the page's "nuovo" object.
     */
    @Suppress("unused")
    inner class JsBridge : WebAppJsInterface.JsCallback {
        /**
         * Returns null below 5.1 and on any exception, so the page must accept null.
         */
        override fun getSIM2IMSI(): String? {
            return try {
                if (SdkVersions.isLollipopMr1OrLater()) SimStateHelper.getSIM2DisplayInfo() else null
            } catch (e: Exception) {
                null
            }
        }

        override fun isTOSAccepted(): Boolean {
            // Reads false when the preference has never been written.
            return SecurePreferences.getBoolean("tos_accepted", false)
        }

        override fun getHomePageSettings() = SyncSettings.lockScreenSettings()

        /**
         * Reads -1 when no scheduled lock time is stored.
         */
        override val lockDate: Long get() {
            return SecurePreferences.getLong("key_scheduled_lock_time", -1)
        }

        /**
         * Language code only, e.g. "en" for an en-US locale.
         */
        override fun getDeviceLocal(): String {
            return Locale.getDefault().language
        }

        override fun getSIM1IMSI(): String? {
            return try {
                if (SdkVersions.isLollipopMr1OrLater()) SimStateHelper.getSIM1DisplayInfo() else null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Turns the stored offline-lock tag into the ordinal of the LockEvent with that tag.
         * Example: a tag that belongs to the third declared constant gives 2. Returns -1 when the
         * tag is empty or unknown. Reordering LockEvent changes the numbers the page sees.
         */
        override val lockReason: Int get() {
            val offlineTag = SecurePreferences.getString("key_reason_for_offline", "")
            if (!TextUtils.isEmpty(offlineTag)) {
                LockEvent.values().forEach { tagEvent ->
                    if (TextUtils.equals(tagEvent.tag, offlineTag)) {
                        return tagEvent.ordinal
                    }
                }
            }

            return -1
        }

        /**
         * Below 5.1, and when the check throws, the SIM is reported as present.
         */
        override val isSIMAvailable: Boolean get() {
            return try {
                if (SdkVersions.isLollipopMr1OrLater()) SimStateHelper.isSimInsertedInDevice() else true
            } catch (ex: Exception) {
                true
            }
        }

        /**
         * unlockWithAutoLock stores the schedule on an io thread, so this reload may run before
         * that work finishes. The reload is subscribed on the main thread because WebView must be
         * used there, and errors are ignored.
         */
        override fun extendNextLockDate(otp: String?, lockTimeInMillis: Long, otpCodeToStore: String?) {
            unlockWithAutoLock(otp, lockTimeInMillis, otpCodeToStore)

            Single.fromCallable {
                reload()
                Unit
            }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnError { }
                    .subscribe()
        }

        /**
         * Null or empty messages are not logged.
         */
        @JavascriptInterface
        fun logToConsole(log: String?) {
            if (!TextUtils.isEmpty(log)) {
                AppLogger.info("JS Log: %s", log)
            }
        }

        /**
         * Unlocks offline with the UNLOCK_BY_CODE tag, then clears the scheduled-lock markers (-1
         * and false) so the device is no longer treated as locked by a date, then queues a
         * settings sync.
         */
        @JavascriptInterface
        override fun unlock(pin: String?) {
            val lockEvent = LockEvent.UNLOCK_BY_CODE
            DeviceStateManager.unlockOffline(pin, lockEvent.tag)
            SecurePreferences.putValue("last_locked_by_scheduled_lock_time", -1L)
            SecurePreferences.putValue("locked_by_first_or_next_date", false)
            SyncSettingsWorker.enqueue(1, lockEvent.tag)
        }

        /**
         * Runs the same synchronous steps as unlock, then stores the code and a new lock schedule
         * in the background.
         */
        @JavascriptInterface
        override fun unlockWithAutoLock(pin: String?, lockTimeInMillis: Long, otpCodeToStore: String?) {
            AppLogger.debug("FNL: unlockWithAutoLock %d, %s", lockTimeInMillis, otpCodeToStore
                    ?: "No Code to Store")
            val lockEvent = LockEvent.UNLOCK_BY_CODE
            DeviceStateManager.unlockOffline(pin, lockEvent.tag)
            SecurePreferences.putValue("last_locked_by_scheduled_lock_time", -1L)
            SecurePreferences.putValue("locked_by_first_or_next_date", false)
            SyncSettingsWorker.enqueue(1, lockEvent.tag)

            // Runs on Schedulers.io(), so disk and schedule work stay off the JavaScript bridge
            // thread.
            Single.fromCallable<Any> {
                // store the code
                if (!TextUtils.isEmpty(otpCodeToStore)) {
                    UsedCodes.save(otpCodeToStore)
                }

                val settings = SyncSettings.getSettingsOnCallingThread()

                //Generate new lock schedule
                val currentSchedule = ValtaLor.loadOnSameThread()
                // -1 stands for no current schedule when ValtaLor.generate is called.
                val nextFirstLockTime = currentSchedule?.firstLockDateInMillis() ?: -1L
                val autoGenerateNewSchedule = ValtaLor.generate(
                        currentSchedule,
                        nextFirstLockTime,
                        lockTimeInMillis)

                // A new schedule is applied only when ValtaLor.generate returns one.
                if (autoGenerateNewSchedule != null) {
                    ValtaLorManager.applySchedule(autoGenerateNewSchedule)
                } else {
                    settings!!.valtaLor?.let { valtaLor ->
                        if (!valtaLor.isAutoGenerated!!) {
                        }
                    }
                }

                // An immediate sync is tried only while online; its failures are ignored. The work
                // queued above is still pending.
                try {
                    if (ConnectivityMonitor.isOnline()) {
                        SyncSettingsWorker.syncNow()
                    }
                } catch (e: Exception) {
                }
                Unit
            }
                    .subscribeOn(Schedulers.io())
                    .subscribe(object:SingleObserver<Any>{

                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onSuccess(status: Any) {
                            AppLogger.info("Stored the next lock date %d, and code to store %s",
                                    lockTimeInMillis, otpCodeToStore)
                        }

                        override fun onError(e: Throwable) {
                        }

                    })
        }

        /**
         * Asks the host to launch the require app
         *
         * @param packageName - Package name of the app to launch
         */
        @JavascriptInterface
        override fun launchAppWithPackage(packageName: String?) {
            // The package is added to the lock-task list before the launch, and stays added even
            // when the launch below fails.
            DevicePolicyController.addPackageToLockTask(packageName!!)

            try {
                AppLogger.info("launching app with package -%s", packageName)
                launchPackage(packageName)
            } catch (e: Exception) {
                AppLogger.error(e, "EXP while launchApp JS with package = $packageName")
            }
        }

        /**
         * Check whether app is available in device
         *
         * @param packageName - Package name of the app to launch
         */
        @JavascriptInterface
        override fun isAppAvailableToLaunch(packageName: String?): Boolean {
            // Returns false on any exception, including a null package name.
            var result = false
            try {
                AppLogger.info("is package %s available to launch - %s", packageName, DeviceUtils.isPackageInstalled(Nuovo.instance().context(), packageName!!))
                result = DeviceUtils.isPackageInstalled(Nuovo.instance().context(), packageName)
            } catch (e: Exception) {
            }
            return result
        }

        /**
         * Launch the USSD code
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        @JavascriptInterface
        override fun launchUSSDCode(ussdCode: String?) {
            // Returns silently below O or without CALL_PHONE, so the page gets no sign that
            // nothing was sent.
            if (!SdkVersions.isOreoOrLater()) {
                return
            }

            // No permission, return
            if (ContextCompat.checkSelfPermission(Nuovo.instance().context(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return
            }

            // The toast appears before the request is made, whatever the outcome.
            Toast.makeText(Nuovo.instance().context(), R.string.nuovo_launching_ussd, Toast.LENGTH_LONG).show()

            try {
                val telephonyManager = DeviceUtils.getTelephonyManager()!!
                // Responses are delivered through a Handler created on the calling thread.
                telephonyManager.sendUssdRequest(ussdCode, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(telephonyManager: TelephonyManager, request: String,
                                                       response: CharSequence) {
                        try {
                            AppLogger.info("USSD Request %s succeeded with Response %s", request, response)
                        } catch (e: Exception) {
                        }

                    }

                    // When the USSD request fails, the SIM toolkit app is opened as a fallback.
                    override fun onReceiveUssdResponseFailed(telephonyManager: TelephonyManager, request: String,
                                                             failureCode: Int) {
                        try {
                            // Try starting the SIMToolkit App
                            openSIMToolkit()

                            AppLogger.info("USSD Request %s failed with error %s", request, "" + failureCode)
                        } catch (e: Exception) {
                        }

                    }
                }, Handler())
            } catch (e: Exception) {
            }

        }

        /**
         * A null dialer package makes !! throw inside the try, which shows the "cannot launch"
         * toast.
         */
        @JavascriptInterface
        override fun launchPhone() {
            try {
                val dialerPackageName = DeviceUtils.getDialerPackageName(Nuovo.instance().context())
                launchPackage(dialerPackageName!!)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while launching Phone app")
                Toast.makeText(Nuovo.instance().context(), R.string.nuovo_cannot_launch_phone, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Same flow as launchPhone, using the default SMS app.
         */
        @JavascriptInterface
        override fun launchSms() {
            try {
                val defaultSms = DeviceUtils.getDefaultSmsPackageName(Nuovo.instance().context())
                launchPackage(defaultSms!!)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while launching Sms app")
                Toast.makeText(Nuovo.instance().context(), R.string.nuovo_cannot_launch_phone, Toast.LENGTH_LONG).show()
            }
        }

        /*
         * Dials a number in phone application.
         *
         * @param phoneNumber
         *     Phone Number to dial.
         */
        @JavascriptInterface
        override fun dialPhone(phoneNumber: String) {
            // Null-free input is assumed; an empty number only logs and returns.
            try {
                if (TextUtils.isEmpty(phoneNumber)) {
                    AppLogger.info("Phone number is empty")
                    return
                }

                // Outgoing calls are allowed by policy before the call intent is started.
                DevicePolicyController.setOutgoingCallsAllowed(true)

                // Trims characters at or below ' ' from both ends, as String.trim does, and keeps
                // inner spaces. Example: "  0712 345\n" gives st=2 and et=9, so the result is
                // "0712 345". An all-blank number ends with st=et+1 and an empty result.
                var st = 0
                var et = phoneNumber.length - 1

                var startedTrimming = false
                while (st <= et) {
                    val index = if (startedTrimming) et else st
                    val requireTrimming = phoneNumber[index] <= ' '
                    if (!startedTrimming) {
                        if (!requireTrimming) {
                            startedTrimming = true
                        } else {
                            st++
                        }
                    } else {
                        if (!requireTrimming) {
                            break
                        } else {
                            et--
                        }
                    }
                }

                val trimmedPhoneNumber = phoneNumber.subSequence(st, et + 1).toString()

                // ACTION_CALL places the call directly instead of opening the dialer with the
                // number filled in.
                val uri = Uri.parse("tel:$trimmedPhoneNumber")
                val intent = Intent(Intent.ACTION_CALL, uri)
                val componentName = intent.resolveActivity(Nuovo.instance().context().packageManager)
                // Nothing is started when no activity can handle the call intent.
                if (componentName != null) {
                    launchIntent(intent)
                    AppLogger.info("Launched phone with number")
                } else {
                    AppLogger.info("Resolve activity not found for dial phone")
                }

                // The call monitor is registered after every attempt that gets this far, even when
                // no activity resolved.
                PhoneCallMonitor.registerReceiver()
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while dial phone")
            }

        }

        /**
         * A null from findSimToolkitPackage makes !! throw; the catch then shows the toast.
         */
        @JavascriptInterface
        override fun openSIMToolkit() {
            try {
                // Sim toolkit app
                val simToolkitPackage = findSimToolkitPackage()
                AppLogger.info("launching sim toolkit package - %s", simToolkitPackage)
                launchPackage(simToolkitPackage!!)
            } catch (e: Exception) {
                AppLogger.error(e, "Exception while launching simtoolkit app")
                Toast.makeText(Nuovo.instance().context(), R.string.nuovo_cannot_launch_phone, Toast.LENGTH_LONG).show()
            }

        }

        /**
         * Returns false on any exception, so a failed lookup reads as an unused code.
         */
        @JavascriptInterface
        override fun isCodeUsed(code: String?): Boolean {
            var result = false

            try {
                result = UsedCodes.isCodeUsed(code)
            } catch (e: Exception) {
            }

            return result
        }

        /**
         * Each terms-of-service event is forwarded to the host listener if one is set.
         */
        @JavascriptInterface
        override fun onTOSAccepted() {
            hostCallbackHandler?.onTOSAccepted()
        }

        @JavascriptInterface
        override fun onTOSDone() {
            hostCallbackHandler?.onTOSDone()
        }

        @JavascriptInterface
        override fun onTOSRejected() {
            hostCallbackHandler?.onTOSRejected()
        }

        @JavascriptInterface
        override fun onLocationTOSAccepted() {
            hostCallbackHandler?.onLocationTOSAccepted()
        }

        /**
         * Enables the package first, then gets its launch intent; a null intent throws to the
         * caller's catch. The flags are distinct bits, so + gives the same result as or. NEW_TASK
         * is needed when starting from a non-Activity context.
         */
        private fun launchPackage(packageName: String) {
            DevicePolicyController.setApplicationEnabled(packageName, true)
            val packageManager = Nuovo.instance().context().packageManager
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK +
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

            // On Pie and later, a device owner starts the app with lock task enabled; if that
            // throws, it falls back to a plain start.
            if (SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner()) {
                try {
                    val activityOptions = ActivityOptions.makeBasic()
                    activityOptions.setLockTaskEnabled(true)
                    Nuovo.instance().context().startActivity(intent, activityOptions.toBundle())
                } catch (e: Exception) {
                    Nuovo.instance().context().startActivity(intent)
                }

            } else {
                Nuovo.instance().context().startActivity(intent)
            }
        }

        /**
         * Same launch rules as launchPackage for a ready-made intent. Setting flags replaces any
         * flags the intent already had.
         */
        private fun launchIntent(intent: Intent) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK +
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

            if (SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner()) {
                try {
                    val activityOptions = ActivityOptions.makeBasic()
                    activityOptions.setLockTaskEnabled(true)
                    Nuovo.instance().context().startActivity(intent, activityOptions.toBundle())
                } catch (e: Exception) {
                    Nuovo.instance().context().startActivity(intent)
                }
            } else {
                Nuovo.instance().context().startActivity(intent)
            }
        }
    }

    /**
     * Online gives LOAD_DEFAULT; offline gives LOAD_CACHE_ONLY. If the check throws, the view
     * falls back to online mode. The connectivity state is recorded in both cases.
     */
    private fun updateCacheMode() {
        try {
            if (ConnectivityMonitor.isOnline()) {
                webSettings!!.cacheMode = WebSettings.LOAD_DEFAULT
                ConnectivityMonitor.markOnline(true)
            } else {
                webSettings!!.cacheMode = WebSettings.LOAD_CACHE_ONLY
                ConnectivityMonitor.markOffline(true)
            }
        } catch (e: Exception) {
            webSettings!!.cacheMode = WebSettings.LOAD_DEFAULT
            ConnectivityMonitor.markOnline(true)
        }
    }

    /**
     * A URL equal to currentUrl, including null when nothing has loaded, returns early and also
     * keeps the old listener. currentUrl is set before loadUrl so isSameOrigin already sees the
     * new home page.
     */
    fun load(url: String?, pageListener: WebAppBridge?) {
        // Ensure not loading same url again
        if (TextUtils.equals(url, currentUrl))
            return

        this.currentUrl = url
        this.pageListener = pageListener
        stopLoading()
        loadUrl(url!!)
    }

    /**
     * Called from init; the clients and the bridge are installed here.
     */
    fun setup(context: Context) {
        webSettings = settings
        cookieManager = CookieManager.getInstance()
        cookieManager?.setAcceptCookie(true)
        if (SdkVersions.isLollipopOrLater()) {
            // Third-party cookies and mixed content can only be configured from Lollipop on.
            cookieManager?.setAcceptThirdPartyCookies(this, true)
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        setFocusable(true)
        setFocusableInTouchMode(true)
        webSettings?.builtInZoomControls = true
        webSettings?.displayZoomControls = false
        webSettings?.javaScriptEnabled = true
        // Multiple-window support is needed for onCreateWindow to be called at all.
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.setSupportMultipleWindows(true)
        webSettings?.saveFormData = true
        webSettings?.savePassword = true
        webSettings?.useWideViewPort = true
        // The database path and the app cache size are set only below their API cutoffs; newer
        // versions manage these themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings?.databasePath = context.filesDir.absolutePath
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings?.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        }
        webSettings?.domStorageEnabled = true
        webSettings?.setAppCachePath(context.cacheDir.absolutePath)
        webSettings?.setAppCacheEnabled(true)
        webSettings?.databaseEnabled = true
        webChromeClient = WebAppChromeClient()
        webViewClient = WebAppClient()
        // Runs after the clients are set, so the first load already uses the right cache mode.
        updateCacheMode()

        // Pages reach the bridge as window.nuovo.
        addJavascriptInterface(WebAppJsInterface(context, JsBridge()), "nuovo")
    }

    /**
     * Replaces any listener set earlier.
     */
    fun setTosListener(hostCallbackHandler: WebAppTosListener) {
        this.hostCallbackHandler = hostCallbackHandler
    }

    companion object {
        /**
         * Shared by every instance and tried in order. findSimToolkitPackage removes entries that
         * cannot be launched, so the list only shrinks during the process.
         */
        var simToolkitPackages = arrayListOf(
                "com.android.stk", "com.android.stk2", "myapp.SIM.Toolkit", "com.sec.android.app.simsettingmgr")
    }
}
