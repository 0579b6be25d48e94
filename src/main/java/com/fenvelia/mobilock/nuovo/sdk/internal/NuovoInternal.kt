/*
 * Holds the SDK's process-wide state and sets it up in two phases. initialize(context) keeps the
 * context weakly, creates the event bus and logger, registers system broadcast receivers and
 * queues core setup on a single-thread scheduler. init(config) later queues initAsync on that same
 * scheduler, which sets sdkInitialised. Core setup opens the database, loads the stored AppConfig
 * and builds the Retrofit RestApi from its base URL, so api() works only after that. The other
 * methods are guarded entry points for the public API: each checks enrollment, the stored auth
 * token or sdkInitialised before acting, and two of them rate-limit callers through timestamps in
 * SecurePreferences.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal

import android.accounts.AccountManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import app.checkin.DeviceStateManager
import app.checkin.NotificationHelper
import app.checkin.NuovoController
import app.core.SetupGate
import app.logs.LogUploader
import app.build.SdkAlreadyInitialisedException
import app.build.SdkNotInitialisedException
import app.policy.DeviceAuthToken
import app.receivers.TimeZoneReceiver
import app.receivers.UnlockScreenReceiver
import app.receivers.UserPresentReceiver
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.NUDeviceInfo
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.NuovoConfiguration
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.LogcatTree
import com.fenvelia.mobilock.nuovo.sdk.internal.component.AccountChangedListener
import com.fenvelia.mobilock.nuovo.sdk.internal.component.ExactAlarmPermissionStateReceiver
import com.fenvelia.mobilock.nuovo.sdk.internal.component.NuovoPackageUpdateReceiver
import com.fenvelia.mobilock.nuovo.sdk.internal.component.ShutDownReceiver
import com.fenvelia.mobilock.nuovo.sdk.internal.component.SimStateChangeReceiver
import com.fenvelia.mobilock.nuovo.sdk.internal.db.NUDatabase
import com.fenvelia.mobilock.nuovo.sdk.internal.http.ApiInterceptor
import com.fenvelia.mobilock.nuovo.sdk.internal.http.HttpLogLevelHolder
import com.fenvelia.mobilock.nuovo.sdk.internal.http.RestApi
import com.fenvelia.mobilock.nuovo.sdk.internal.models.AppConfig
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceMetrics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties
import com.fenvelia.mobilock.nuovo.sdk.internal.models.JsonTypeAdapterFactory
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoOfflinePageActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.widgets.AppWidgetHandler
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.scottyab.rootbeer.RootBeer
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Scheduler
import rx.Single
import rx.schedulers.Schedulers

abstract class NuovoInternal {
    private val logPrefix: String

    private val scheduler: Scheduler

    init {
        logPrefix = "NU:: "
        // One worker thread means tasks queued by initCoreInBackground and init run one at a time,
        // in the order they were submitted, so initAsync sees the result of a core setup that
        // initialize queued earlier.
        val executor = Executors.newFixedThreadPool(1)
        scheduler = Schedulers.from(executor)
    }

    /**
     * The application context
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * The REST API interface
     */
    private var restApi: RestApi? = null

    /**
     * The current application configuration
     */
    private var currentConfig: AppConfig? = null

    /**
     * The Room database
     */
    private var database: NUDatabase? = null
    private var accountListener: AccountChangedListener? = null
    private var configuration: NuovoConfiguration? = null
    /**
     * Set only as the last step of initCoreComponents, so any exception during core setup leaves
     * it false and initAsync runs core setup again.
     */
    private var coreInitialised = false

    /**
     * The !! throws NullPointerException if this is called before initialize has created the bus.
     */
    internal fun bus(): EventBus = bus!!

    /**
     * Check if the SDK has been initialised at the app level
     * by invoking the init() method on the Nuovo Object.
     */
    private var sdkInitialised = false

    /**
     * Throws NullPointerException until rebuildRestApi has run, which happens only after
     * updateAppConfig gets past saving the config.
     */
    internal fun api(): RestApi = restApi!!

    internal fun appConfig() = currentConfig

    internal fun database(): NUDatabase? = database

    private var bus: EventBus? = null

    /**
     * If initialize was never called or the context has been collected, the cast of null to
     * Context throws NullPointerException rather than returning null.
     */
    open fun context(): Context {
        return contextRef?.get() as Context
    }

    protected var mAppWidgetHandler: AppWidgetHandler? = null

    internal fun initialize(context: Context?) {
        // A weak reference does not keep the context alive; later !! and cast uses of it throw if
        // it has been collected or if null was passed in.
        contextRef = WeakReference(context)

        bus = EventBus.builder().build()

        mAppWidgetHandler = AppWidgetHandler()
        AppLogger.logger.apply {
            plant(LogUploader.get())
            setPrefix(logPrefix)
        }

        // The preferences store is set up before the receivers are registered and before core
        // setup is queued below.
        SecurePreferences.init(context!!)

        try {
            // On Oreo and later, account changes come through an AccountManager listener for the
            // listed account type, posted through a Handler on the calling thread's Looper.
            // Earlier versions register the listener as a broadcast receiver with its own removal
            // filter.
            if (SdkVersions.isOreoOrLater()) {
                AccountManager.get(contextRef!!.get()).addOnAccountsUpdatedListener(
                    AccountChangedListener(), Handler(), false, arrayOf("com.google")
                )
            } else {
                accountListener = AccountChangedListener()

                contextRef!!.get()!!.registerReceiver(
                    accountListener,
                    accountListener?.accountRemovedFilter()
                )
            }
        } catch (e: Exception) {
        }

        // Each receiver is registered in its own try block, so one failing registration does not
        // stop the ones after it; failures are swallowed without logging.
        try {
            contextRef?.get()?.registerReceiver(
                NuovoPackageUpdateReceiver(),
                NuovoPackageUpdateReceiver.createFilter(),
            )
        } catch (e: Exception) {
        }
        try {
            contextRef?.get()?.registerReceiver(
                ShutDownReceiver(),
                ShutDownReceiver.createFilter(),
            )
        } catch (e: Exception) {
        }
        try {
            contextRef?.get()?.registerReceiver(
                SimStateChangeReceiver(),
                SimStateChangeReceiver.createFilter(),
            )
        } catch (e: Exception) {
        }
        try {
            contextRef?.get()?.registerReceiver(
                UserPresentReceiver(),
                UserPresentReceiver.createFilter(),
            )
        } catch (e: Exception) {
        }
        try {
            contextRef?.get()?.registerReceiver(
                TimeZoneReceiver(),
                TimeZoneReceiver.createFilter()
            )
        } catch (e: Exception) {
        }

        try {
            contextRef?.get()?.registerReceiver(
                UnlockScreenReceiver(),
                UnlockScreenReceiver.createFilter()
            )
        } catch (e: Exception) {
        }

        try {
            // The exact-alarm permission receiver is registered only on Android 12 (S) and later.
            if (SdkVersions.isSOrLater()) {
                contextRef?.get()?.registerReceiver(
                    ExactAlarmPermissionStateReceiver(),
                    ExactAlarmPermissionStateReceiver.createPermissionFilter(),
                )
            }
        } catch (e: Exception) {
        }

        // Core setup runs on the scheduler thread, so initialize returns before the database is
        // open; database() and appConfig() may still be null and api() may throw until that setup
        // finishes.
        initCoreInBackground()
        // Uses the context from Nuovo.INSTANCE rather than the context parameter.
        app.notification.NotificationHelper.createChannels(Nuovo.INSTANCE.context())

    }

    private fun initCoreInBackground() {

        // subscribe() throws the Boolean away; the only trace of a failure is that coreInitialised
        // stays false.
        Single.fromCallable {
            try {
                initCoreComponents()

                true
            } catch (e: Exception) {
                false
            }
        }.subscribeOn(scheduler).subscribe()
    }

    internal fun widgetHandler(): AppWidgetHandler? = mAppWidgetHandler

    /**
     * Entry point for internal initialization. All core dependencies are initialized here.
     */
    @Synchronized
    private fun initCoreComponents() {
        AppLogger.logger.info("Initialising Internal Core Components")

        // blockingGet holds the scheduler thread until the stored config has been read. Passing a
        // null configuration means no base URL override is applied at this stage.
        database = NUDatabase.getInstance(contextRef!!.get())
        if (database != null) {
            updateAppConfig(database!!.appConfigDao().config.blockingGet(), null)
        }

        DevicePolicyController.initialize()

        NotificationHelper.logInitialized()

        NuovoController.updateEnrollment(false)

        // Recovery runs only when an auth token is already stored.
        if (DeviceAuthToken.hasToken()) {
            DevicePolicyController.runRecovery(false)
        }

        coreInitialised = true
    }

    protected open fun init(config: NuovoConfiguration) {
        // The lambda throws SdkAlreadyInitialisedException itself, so that exception propagates
        // instead of the IllegalArgumentException from require. sdkInitialised is set on the
        // scheduler thread, so this check rejects only calls made after an earlier initAsync has
        // finished.
        require(!sdkInitialised) { throw SdkAlreadyInitialisedException("Already Initialised") }
        // init returns at once; completion is reported later through
        // EnrollmentUi.notifyLibraryInitialised inside initAsync.
        Single.fromCallable {
            initAsync(config)
        }.subscribeOn(scheduler).subscribe()

    }

    /**
     * Throws rather than returning false when init has not completed, so callers must call init
     * and wait for it first.
     */
    protected fun canEnrollDeviceNow(): Boolean {
        // Ensure Nuovo.instance().init(Configuration) has been called
        if (!sdkInitialised) {
            throw SdkNotInitialisedException("Call Nuovo.instance().init(Configuration) before using the helper functions.")
        }
        return DevicePolicyController.isProviderReady()
    }

    protected open fun isDeviceSupported(): Boolean {
        // Ensure Nuovo.instance().init(Configuration) has been called
        if (!sdkInitialised) {
            throw SdkNotInitialisedException("Call Nuovo.instance().init(Configuration) before using the helper functions.")
        }
        return DevicePolicyController.getEnrollmentMode() != EnrollmentMode.NOT_SUPPORTED
    }

    protected fun possibleEnrollmentModeInternal(): EnrollmentMode {
        // Ensure Nuovo.instance().init(Configuration) has been called
        if (!sdkInitialised) {
            throw SdkNotInitialisedException("Call Nuovo.instance().init(Configuration) before using the helper functions.")
        }
        return DevicePolicyController.getEnrollmentMode()
    }

    protected fun enrollDeviceInternal(context: Context?, enrollmentCode: String?) {

        EnrollmentUi.setContext(context)

        // Because && short-circuits, an already enrolled device never reaches canEnrollDeviceNow,
        // so the ENROLLED branch works even before init has completed. The other branches throw
        // SdkNotInitialisedException at that point.
        if (!isEnrolledInternal() && canEnrollDeviceNow()) {
            AppLogger.logger.warn("Attempting an Enroll")
            // The enrollment code is stored under enrollment_code before enrollment starts with
            // updateEnrollment(true).
            SecurePreferences.putValue("enrollment_code", enrollmentCode)
            NuovoController.updateEnrollment(true)
        } else if (isEnrolledInternal()) {
            AppLogger.logger.warn("Device Already Enrolled")
            EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.ENROLLED)
            NuovoController.updateEnrollment(false)
        } else {
            // Reached when the device is not enrolled and the provider is not ready; the reported
            // status depends on whether the enrollment mode is NOT_SUPPORTED.
            if (isDeviceSupported()) {
                AppLogger.logger.warn("Device Not Ready for Inline Enrollment")
                EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.NOT_READY_FOR_INLINE_ENROLLMENT)
            } else {
                AppLogger.logger.warn("Device Not Supported")
                EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.DEVICE_NOT_SUPPORTED)
            }
        }
    }

    protected fun canAutoEnrollInternal(): Boolean {
        // A missing key falls back to the empty default, so it counts the same as an empty stored
        // token.
        if (TextUtils.isEmpty(SecurePreferences.getString("enrollment_token", ""))) {
            AppLogger.logger.warn("canAutoEnroll # Can not Auto Enroll")
            return false;
        } else {
            AppLogger.logger.warn("canAutoEnroll # we can Auto Enroll")
        }
        return true
    }

    /**
     * Returns true only when enrollment was actually started. Unlike enrollDeviceInternal, no
     * enrollment code is stored.
     */
    protected fun autoEnrollInternal(context: Context?): Boolean {
        val token = SecurePreferences.getString("enrollment_token", "")

        if (TextUtils.isEmpty(token)) {
            AppLogger.logger.warn("Can not Auto Enroll because we couldn't found the enrollment token")
            return false;
        }
        // The context is set only after the token check, so a missing token returns false without
        // touching EnrollmentUi or reporting any status.
        EnrollmentUi.setContext(context)

        if (!isEnrolledInternal() && canEnrollDeviceNow()) {
            AppLogger.logger.warn("Attempting an Auto Enroll")
            NuovoController.updateEnrollment(true)
            return true
        } else if (isEnrolledInternal()) {
            AppLogger.logger.warn("Device Already Enrolled")
            EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.ENROLLED)
            NuovoController.updateEnrollment(false)
        } else {
            if (isDeviceSupported()) {
                AppLogger.logger.warn("Device Not Ready for Inline Enrollment")
                EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.NOT_READY_FOR_INLINE_ENROLLMENT)
            } else {
                AppLogger.logger.warn("Device Not Supported")
                EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.DEVICE_NOT_SUPPORTED)
            }
        }

        return false
    }

    internal open fun showEULA() {
        // Needs a stored auth token, and SetupGate must report that an EULA is required; otherwise
        // it only logs and returns.
        if (!DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API invoking EULA page request rejected")
            return
        }

        val helper = SetupGate.helper
        if (!helper.isEulaRequired()) {
            AppLogger.logger.warn("EULA needs to be configured from dashboard")
            return
        }

        val eulaURL = SecurePreferences.getString("eula_url", null)
        var eulaURLtobeUsed = eulaURL
        // Once acceptance is recorded, the query suffix is appended to the stored URL. For
        // example, a stored URL X is opened as X&&q=firstacc. The null check below applies to this
        // final string.
        if (isEULAAccepted()) {
            eulaURLtobeUsed = "$eulaURL&&q=firstacc"
        }

        AppLogger.logger.warn("Eula url being used-$eulaURLtobeUsed")
        if (eulaURLtobeUsed != null) {
            helper.launchWebview(context(), eulaURLtobeUsed, true)
        }
    }

    internal open fun isEULAAccepted(): Boolean {
            // Returns false for a device that is not enrolled, whatever the stored tos_accepted
            // flag says.
            if (!isEnrolledInternal()) {
                AppLogger.logger.warn("API EULA status check request rejected")
                return false
            }

            return SecurePreferences.getBoolean("tos_accepted", false)
        }

    internal fun shouldShowEULA(): Boolean {
        if (!DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API EULA check request rejected")
            return false
        }

        // Returns false until initAsync has stored a configuration.
        return configuration?.shouldShowEULA() ?: false
    }

    internal open fun shouldShowAdditionalSetupScreen(): Boolean {
        if (!isEnrolledInternal()) {
            AppLogger.logger.warn("API should show additional setup screen request rejected")
            return false
        }

        return DeviceUtils.needsAdditionalPermissions()
    }

    internal open fun showAdditionalSetupScreen(): Boolean {
        if (!isEnrolledInternal()) {
            AppLogger.logger.warn("API showAdditional setup screen request rejected")
            return false
        }

        // Returns true only when the additional setup screen was actually launched.
        if (DeviceUtils.needsAdditionalPermissions()) {
            SetupGate.helper.launchAdditionalSetup()
            return true
        } else {
            return false
        }
    }


    internal fun isLoggingEnabled(): Boolean {
        // Returns false before init, because configuration is still null.
        return configuration?.logToConsole() ?: false
    }

    fun isLockedInternal(): Boolean {
        // Read with a single argument, so the result for a missing key depends on the default used
        // by SecurePreferences.getBoolean.
        return SecurePreferences.getBoolean("nu_is_locked")
    }

    internal fun uploadLogsInternal(): Boolean {
        var isSuccessful = false
        if (!isEnrolledInternal() || !DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API - Upload logs request rejected")
            return isSuccessful
        }

        // The default of -1 means no earlier call, which makes the difference far larger than the
        // limit. If the last call was at 1,000,000 ms, a call at 1,500,000 gives 500,000, which is
        // not over 600,000 and is rejected; a call at 1,700,000 gives 700,000 and is accepted.
        val lastApiTriggeredUploadLogsTime = SecurePreferences.getLong(
            "key_upload_logs_api_time",
            -1L
        )
        val isDelayBetweenApiTriggeredReqPassed = try {
            System.currentTimeMillis() - lastApiTriggeredUploadLogsTime > (10 * 60 * 1000) // 10 minutes
        } catch (e: Exception) {
            false
        }
        if (!isDelayBetweenApiTriggeredReqPassed) {
            AppLogger.logger.warn("API - Upload logs request rejected")
            return isSuccessful
        }

        // The timestamp is saved before the upload is requested, so the 10-minute wait applies
        // even if the upload itself fails. The true result means the request was accepted, not
        // that the upload finished.
        SecurePreferences.putValue("key_upload_logs_api_time", System.currentTimeMillis())

        LogUploader.get()?.requestUpload(false)

        AppLogger.logger.warn("API - Upload logs request accepted")
        isSuccessful = true

        return isSuccessful
    }

    internal fun refreshInternal(): Boolean {
        var isSuccessful = false
        if (!isEnrolledInternal() || !DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API - Refresh request rejected")
            return isSuccessful
        }

        // Uses the same scheme as uploadLogsInternal with a 300,000 ms (5-minute) window and its
        // own preference key, so the two limits are independent.
        val lastApiTriggeredRefreshTime = SecurePreferences.getLong("key_refresh_api_time", -1L)
        val isDelayBetweenApiTriggeredReqPassed = try {
            System.currentTimeMillis() - lastApiTriggeredRefreshTime > (5 * 60 * 1000) // 5 minutes
        } catch (e: Exception) {
            false
        }
        if (!isDelayBetweenApiTriggeredReqPassed) {
            AppLogger.logger.warn("API - Refresh request rejected")
            return isSuccessful
        }

        SecurePreferences.putValue("key_refresh_api_time", System.currentTimeMillis())

        // Returns true once housekeeping has been scheduled, not once it has finished.
        DeviceStateManager.scheduleHouseKeeping()

        AppLogger.logger.warn("API - Refresh request accepted")
        isSuccessful = true

        return isSuccessful
    }

    fun deviceInfoInternal(): NUDeviceInfo {
        // Device properties are pulled first if they are missing; the context passed to the
        // metrics call may be null if the weak reference has been cleared.
        DeviceProperties.pullPropertiesIfNotAvailable()

        return DeviceMetrics.collectExternal(contextRef?.get())
    }

    internal fun isEnrolledInternal(): Boolean {
        // Both a stored auth token and the nu_is_enrolled flag are required; either one alone
        // counts as not enrolled.
        return DeviceAuthToken.hasToken() && SecurePreferences.getBoolean("nu_is_enrolled")
    }

    internal open fun activateKnoxLicense(): Boolean {
        var isSuccessful = false

        if (!isEnrolledInternal()) {
            AppLogger.logger.warn("API to activate knox request rejected")
            return isSuccessful
        }

        // Rejected when DevicePolicyController reports that no activation is needed. A true result
        // means activation was scheduled, not that it succeeded.
        if (!DevicePolicyController.needsLicenseActivation()) {
            AppLogger.logger.warn("Knox license can not be activate either it is already activated or cool off period is not met")
            return isSuccessful
        }

        DevicePolicyController.scheduleLicenseActivation()
        isSuccessful = true

        return isSuccessful
    }

    internal open fun isKnoxActivated(): Boolean {
            if (!isEnrolledInternal()) {
                AppLogger.logger.warn("API knox activation check request rejected")
                return false
            }

            // The stored flag defaults to false when it has never been written.
            return SecurePreferences.getBoolean("is_license_activated", false)
        }

    internal fun launchOfflinePageInternal(): Boolean {
        var isSuccessful = false
        if (!isEnrolledInternal() || !DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API - launch offline page request rejected")
            return isSuccessful
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because context() may not be an Activity.
        // EXCLUDE_FROM_RECENTS keeps the page out of the recent apps list.
        val intent = Intent(context(), NuovoOfflinePageActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        // On Pie and later, when lock task is permitted, the page starts in lock task mode. If
        // that launch throws, it falls back to a normal start.
        if (SdkVersions.isPieOrLater() && AdminHelper.isLockTaskPermitted()) {
            try {
                val options = ActivityOptions.makeBasic()
                options.setLockTaskEnabled(true)
                context().startActivity(intent, options.toBundle())
            } catch (e: Exception) {
                context().startActivity(intent)
            }
        } else {
            context().startActivity(intent)
        }

        isSuccessful = true

        return isSuccessful
    }

    internal fun openWifiSettingsInternal(): Boolean {
        var isSuccessful = false
        if (!isEnrolledInternal() || !DeviceAuthToken.hasToken()) {
            AppLogger.logger.warn("API - Open wifi settings request rejected")
            return isSuccessful
        }

        isSuccessful = DeviceUtils.openWifiSettings()

        return isSuccessful
    }

    internal fun clearStorage() {
        // All three clears share one try block, so an exception in one skips the ones after it. A
        // null database skips them all.
        try {
            database?.syncSettingsDao()?.clear()
            database?.appConfigDao()?.deleteAll()
            database?.messageDao()?.deleteAllMessages()
        } catch (e: Exception) {

        }
    }

    private fun initAsync(config: NuovoConfiguration): Boolean {
        // This runs before sdkInitialised is set. showAdditionalSetupScreen only acts on an
        // enrolled device, so for other devices this step does nothing.
        if (SetupGate.helper.isCheckinExpired() && DeviceUtils.needsAdditionalPermissions()) {
            showAdditionalSetupScreen()
        }

        // Runs core setup again if the queued background setup failed. @Synchronized on
        // initCoreComponents keeps two runs from overlapping.
        if (!coreInitialised) {
            initCoreComponents()
        }

        try {
            if (config.logToConsole()) {
                AppLogger.logger.plant(LogcatTree())
            }
            AppLogger.logger.info("Initialising Core Components")
            // Set the internal configuration
            this.configuration = config

            // Set the EventListener
            EnrollmentUi.setListener(config.eventListener())


            // The stored config is reloaded with this configuration so that its URL can override
            // the saved base URL and the REST API is rebuilt. If the database is null, the !!
            // throws, the catch returns false and sdkInitialised stays false.
            updateAppConfig(database!!.appConfigDao().config.blockingGet(), config)

            // Set before the listener is notified, so helper calls made from that notification
            // pass the sdkInitialised checks.
            sdkInitialised = true

            // Notify EnrollmentUi of completed initialisation
            EnrollmentUi.notifyLibraryInitialised()

            // The diagnostics are wrapped in a catch on Throwable, so a failure here cannot undo
            // the initialisation above.
            try {
                AppLogger.logger.warn(
                    "Can schedule exact alarms - %s, is battery optimization granted - %s",
                    PermissionUtils.canScheduleExactAlarms(),
                    DeviceUtils.isIgnoringBatteryOptimizations(Nuovo.INSTANCE.context(), Nuovo.INSTANCE.context().packageName)
                )
            } catch (t: Throwable) {
            }

            return this.sdkInitialised
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * With no stored config, a default one with a fixed base URL is used, and configuration.url()
     * is ignored for that call. Otherwise a non-null configuration URL replaces the stored base
     * URL. The result is saved and the API rebuilt. Any exception returns false, possibly after
     * currentConfig has already changed.
     */
    private fun updateAppConfig(
        appConfig: AppConfig?,
        configuration: NuovoConfiguration?
    ): Boolean {
        try {
            AppLogger.logger.info("*****Updating App Config****")
            currentConfig = appConfig
            if (currentConfig == null) {
                // Initializing a default config
                AppLogger.logger.warn("Initializing a default config")
                currentConfig = AppConfig(
                    "https://app.vendor.example",
                    null,
                    null, null, false,
                    -1
                )
            } else if(configuration?.url() != null) {
                /**
                 * Override the base url if new one is provided during initialization.
                 */
                currentConfig?.mBaseURL = configuration.url()
            }
            // The config is saved on every call, so a default config created here is written to
            // the database too.
            database!!.appConfigDao().insert(currentConfig)
            AppLogger.logger.info("App Config fetched %s", currentConfig)
            rebuildRestApi()

            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Rebuild the REST API using the current app config
     */
    private fun rebuildRestApi() {
        if (currentConfig != null) {
            // The HTTP logging level is fixed to NONE, whatever isLoggingEnabled reports.
            val logLevel = HttpLogLevelHolder.LogLevel.NONE
            val httpLogInterceptor = ApiInterceptor()
            httpLogInterceptor.setLevel(logLevel)
            // Connect and read timeouts are both 45 seconds.
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(httpLogInterceptor)
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build()

            // Retrofit's baseUrl throws IllegalArgumentException for an unparseable URL or one
            // with a path that does not end in a slash; updateAppConfig catches it and returns
            // false, leaving restApi unchanged. Gson maps a field such as mBaseURL-style camel
            // case, for example someFieldName, to some_field_name in JSON. RxJava calls subscribe
            // on the io scheduler.
            val retrofitBuilder = Retrofit.Builder().client(httpClient)
                .baseUrl(currentConfig!!.mBaseURL)
                .addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .registerTypeAdapterFactory(JsonTypeAdapterFactory())
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .create()
                    )
                )
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()

            restApi = retrofitBuilder.create(RestApi::class.java)
        }
    }

    /**
     * Any Throwable from the root check is logged, and the device is then reported as not rooted.
     */
    internal open fun isDeviceRooted(): Boolean {
        var result = false

        try {
            val rootBeer = RootBeer(Nuovo.instance().context())
            result = rootBeer.isRooted()
        } catch (t: Throwable) {
            AppLogger.logger.warn("Exception while checking root status in api interface - %s", t.localizedMessage)
        }

        return result
    }

    companion object {
        fun handleIntent(intent: Intent?) {
        }
    }

}
