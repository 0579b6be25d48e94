/*
 * Hosts the SDK web app screen and its terms-of-service flow. onCreateView tries to add the web
 * app layout and falls back to an error view; the error view's button frees the first installed
 * WebView package and opens its settings page. Each onResume retries the inflation and swaps out
 * the error view once it succeeds. Loading a page reads SyncSettings from the database on an IO
 * thread. Then, on the main thread, it loads the URL argument or the settings home page. The TOS
 * callbacks record consent in SecurePreferences and then either finish the activity or schedule a
 * reset.
 */
package app.fragments

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.checkin.DeviceResetHandler
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.core.SetupGate
import app.logs.LogUploader
import app.result.OfflinePageEvent
import app.result.SyncSettingsHolder
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.LocationCollectionAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp.WebAppContainer
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp.WebAppEngine
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp.WebAppTosListener
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WebViewFragment : BaseFragment(), WebAppTosListener {
    private var webAppEngine: WebAppEngine? = null
    private var webAppContainer: WebAppContainer? = null
    private var rootView: View? = null
    private var webAppView: View? = null
    private var errorView: View? = null
    /**
     * This value comes from the arguments; when it is true, the container is closed after every
     * page load.
     */
    private var loadOfflinePage = false
    private var url: String? = null
    /**
     * Holds the loadWebPage subscriptions; clearing them in onDestroy stops pending database reads
     * from calling back into a destroyed fragment.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflateLayout(inflater, R.layout.webview_fragment, container)
        try {
            // Inflated with a null parent so it can be added to rootView by hand. If any step here
            // throws, the error layout is added instead and the engine and container stay null.
            webAppView = inflater.inflate(R.layout.webapp_container, null)
            (rootView as FrameLayout).addView(webAppView)
            webAppEngine = rootView?.findViewById(R.id.webAppEngine)
            webAppContainer = rootView?.findViewById(R.id.webAppContainer)
        } catch (e: Exception) {
            errorView = inflater.inflate(R.layout.error_view, null)
            (rootView as FrameLayout).addView(errorView)

            AppLogger.e(e,"Exception while loading webview")
        }

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Both reads share one try, so a missing arguments bundle leaves the defaults, false
            // and null.
            loadOfflinePage = requireArguments().getBoolean(
                "loadOfflinePage", false
            )

            url = requireArguments().getString("mURL", null)
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        disposables.clear()
        try {
            webAppEngine!!.cleanup()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    override fun onEventMainThread(syncSettingsHolder: SyncSettingsHolder) {
        // A sticky holder can arrive on registration before any container exists, or with none at
        // all; the null check skips loading in that case.
        if (webAppContainer != null) {
            loadWebPage()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (webAppContainer != null) {
            webAppContainer!!.findViews()
            loadWebPage()
        } else if (errorView != null) {
            // Tries each WebView package in order and stops after the first one that is installed.
            // For a missing package, getApplicationInfo throws NameNotFoundException, which is
            // logged, and the loop moves on.
            errorView!!.findViewById<View>(R.id.enable).setOnClickListener { view ->
                for (webViewPackage in DevicePolicyController.getWebViewPackages()) {
                    try {
                        if (Nuovo.instance().context().packageManager.getApplicationInfo(
                                webViewPackage,
                                0
                            ) == null
                        ) {
                            continue
                        }

                        // Unsuspend the WebView package and open its app details screen
                        DevicePolicyController.setAppControlRestrictedList(arrayListOf(webViewPackage), false)
                        DevicePolicyController.applyBasicPolicies(null, false)

                        DevicePolicyController.setApplicationEnabledForSomeDelay(
                            "com.android.settings", 45L
                        )
                        val settingsIntent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        )
                        settingsIntent.data = Uri.parse("package:" + webViewPackage)
                        // On Pie or later, and only as device owner, the settings screen is
                        // launched as allowed inside lock task mode. If that launch throws, a
                        // plain launch is tried.
                        if (SdkVersions.isPieOrLater() && AdminHelper.isDeviceOwner()) {
                            try {
                                val customOptions = ActivityOptions.makeBasic()
                                customOptions.setLockTaskEnabled(true)
                                startActivity(settingsIntent, customOptions.toBundle())
                            } catch (e: Exception) {
                                startActivity(settingsIntent)
                            }
                        } else {
                            startActivity(settingsIntent)
                        }
                        break
                    } catch (e: Exception) {
                        AppLogger.i("Package %s not found", webViewPackage)
                    }
                }
            }
        }
    }

    private fun loadWebPage() {
        // fromCallable runs the blocking DAO read on the io scheduler. onErrorComplete turns a
        // failed read into plain completion, so a failed read means no page load and no error.
        disposables.add(Observable.fromCallable { fetchSyncSettings() }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { settings -> applyPageSettings(settings) })
    }

    private fun applyPageSettings(settings: SyncSettings?) {
        if (webAppContainer != null) {
            webAppContainer!!.setTitle("file:///android_asset/offline_page/index.html")
        }

        webAppEngine!!.setTosListener(this)

        // The URL argument wins, and the settings home page is used only when that argument is
        // null. For example, newInstance(false, null) loads homePageURL().
        var pageUrl = url
        if (pageUrl == null) {
            pageUrl = settings!!.homePageURL()
        }

        webAppEngine!!.load(pageUrl, webAppContainer)

        if (loadOfflinePage) {
            showOfflinePage()
        }
    }

    private fun showOfflinePage() {
        if (webAppContainer != null) {
            AppLogger.i("going to load offline page")
            webAppContainer!!.close()
        }
    }

    /**
     * Not sticky, so an OfflinePageEvent posted while the fragment is paused and unregistered is
     * lost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun loadOfflinePage(offlineEvent: OfflinePageEvent) {
        showOfflinePage()
    }

    /**
     * Records location consent, grants the active policy's permissions to this app's package, and
     * then schedules location collection. getActivePolicy()!! throws if no policy is active.
     */
    override fun onLocationTOSAccepted() {
        AppLogger.i("User accepted location consent EULA")
        SecurePreferences.putValue("tos_location_consent_accepted", true)
        DevicePolicyController.getActivePolicy()!!
            .grantPermissions(Nuovo.instance().context().packageName)
        LocationCollectionAlarm.schedule()
    }

    override fun onTOSAccepted() {
        AppLogger.i("User accepted EULA")
        SecurePreferences.putValue("tos_accepted", true)
        // If location consent was accepted earlier, permissions are granted here as well, so they
        // end up granted whichever consent comes first.
        if (SecurePreferences.getBoolean("tos_location_consent_accepted", false)) {
            val context = context
            if (context != null) {
                val packageName = context.packageName
                if (packageName != null) {
                    DevicePolicyController.getActivePolicy()!!.grantPermissions(packageName)
                }
            }
        }

        SetupGate.exitLockTask(requireActivity())
        requireActivity().finish()
    }

    override fun onTOSRejected() {
        AppLogger.i("User rejected EULA going to clear app data")

        // The log upload is requested only if a LogUploader exists; the delayed reset is scheduled
        // either way.
        val tree = LogUploader.get()
        tree?.requestUpload(false)

        // The log files are queued for upload first. Data clearing then runs after a 5 second
        // delay on the IO thread.
        CompletableSchedulers.delayOnIoThread(5, TimeUnit.SECONDS, ClearDataTask())
    }

    /**
     * A nested class, not an inner one, so the delayed task keeps no reference to the fragment,
     * which may be gone five seconds later.
     */
    class ClearDataTask : ActionObserver() {
        public override fun runAction() {
            DeviceResetHandler.handleDeathOrder()
        }
    }

    override fun onTOSDone() {
        AppLogger.i("User ok button on EULA")
        SetupGate.exitLockTask(requireActivity())
        requireActivity().finish()
    }

    override fun onPause() {
        super.onPause()
        try {
            webAppEngine!!.onPause()
        } catch (e: Exception) {
        }

        // Unregisters on every pause, so bus events arrive only while the fragment is resumed.
        Nuovo.instance().bus().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // webAppView is null only when inflation in onCreateView threw. Each resume retries it,
        // and once it succeeds the error view is replaced and the page is loaded.
        if (webAppView == null) {
            try {
                val inflater = LayoutInflater.from(context)
                webAppView = inflater.inflate(R.layout.webapp_container, null)
                if (webAppView != null) {
                    try {
                        (rootView as FrameLayout).removeView(errorView)
                        errorView = null
                        (rootView as FrameLayout).addView(webAppView)
                        webAppEngine = rootView?.findViewById(R.id.webAppEngine)
                        webAppContainer = rootView?.findViewById(R.id.webAppContainer)
                        if (webAppContainer != null) {
                            webAppContainer!!.findViews()
                            loadWebPage()
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
            }
        }

        try {
            // webAppEngine!! throws when the web app never loaded, and that also skips the
            // register call below; the registration made in super.onResume still stands.
            webAppEngine!!.onResume()
            Nuovo.instance().bus().register(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true only when the WebView has a page to go back to; false leaves the back press to
     * the caller.
     */
    override fun handleBackPressed(): Boolean {
        if (webAppEngine != null) {
            if (webAppEngine!!.canGoBack()) {
                webAppEngine!!.goBack()
                return true
            }
        }
        return false
    }

    companion object {
        fun newInstance(loadOfflinePage: Boolean, url: String?): WebViewFragment {
            val args = Bundle()
            args.putBoolean("loadOfflinePage", loadOfflinePage)
            args.putString("mURL", url)
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }

        private fun fetchSyncSettings(): SyncSettings {
            // blockingGet blocks the calling thread, which is why loadWebPage runs this on the io
            // scheduler. A null database throws here, and onErrorComplete absorbs that.
            return Nuovo.instance().database()!!.syncSettingsDao().loadSettings().blockingGet()
        }
    }
}
