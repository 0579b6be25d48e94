package app.checkin

import android.text.TextUtils
import app.core.DefaultLauncher
import app.core.SetupGate
import app.policy.DeviceAuthToken
import app.result.SyncSettingsHolder
import app.result.SyncSettingsResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.LocationManager2
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PhaseLockManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.SyncSettingsTrigger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.push.PushRegManager
import com.fenvelia.mobilock.nuovo.sdk.internal.push.PushRegistrar
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp.WebAppManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Manages device-wide lock/unlock state transitions and related side effects
 * (sync, push tokens, policies, webapp updates, etc.).
 */
object DeviceStateManager {

    var pushManager: PushRegManager = PushRegManager(Nuovo.instance().context())

    // Keep a single instance and register on bus
    init {
        // Registering subscribes this object to EventBus. Because the handler is sticky, the last
        // SyncSettingsResult is delivered as soon as this object is first used.
        Nuovo.instance().bus().register(this)
    }

    // Persisted in SecurePreferences under "current_device_state"
    var deviceState: Int = SecurePreferences.getInt("current_device_state", 0)

    /**
     * Loads the settings and initializes the push token if it was not synced yet.
     */
    fun checkPushToken() {
        // Load settings first
        loadSettingsAsync()

        // If we don't have a push token yet, initialize it
        try {
            // Errors while reading the token are swallowed, so the token is neither initialized
            // nor retried here.
            if (TextUtils.isEmpty(SecurePreferences.getString(PushRegistrar.PushType.PUSHY.name, ""))) {
                AppLogger.logger.log("Seems we not yet synced push token, So trying on initialize")
                initPushToken()
            }
        } catch (ignored: Exception) {
        }
    }

    fun scheduleHouseKeeping() {
        try {
            AppLogger.logger.log("Scheduling House Keeping Syncs")
            SyncSettingsWorker.scheduleHouseKeepingSync()
        } catch (e: Exception) {
            AppLogger.logger.log("Exception in Scheduling Sync Job %s", e)
        }
    }

    fun initPushToken() {
        pushManager.updateToken()
    }

    // === Settings loading ===

    fun loadSettingsAsync() {
        // In RxJava 3, fromCallable treats a null result as an error, and onErrorComplete turns
        // that error into an empty completion. So a missing settings row or a null database
        // applies nothing, and settings!! below never sees null.
        Single.fromCallable { loadSyncSettings()!! }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ settings ->
                applyDeviceStateChange(settings!!)
            }, { ignored -> })
    }

    private fun loadSyncSettings(): SyncSettings? {
        return Nuovo.instance().database()!!.syncSettingsDao().getSettings().blockingGet()
    }

    // === Sync response handling ===

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SyncSettingsResult?) {
        try {
            AppLogger.logger.log("Received SettingsSynced event")
            // Handle the sync settings for Pings / HK
            PingManager.handleSyncSettings(event?.settings)
            initPushToken()
            // If the event is null, PingManager gets null, this line throws, and the catch logs
            // it. loadSettingsAsync below still runs because it is outside the try.
            event!!.settings?.let {
              if (!it.isLocked) {
                WebAppManager.applySettings(it)
              }
            }
        } catch (e1: Exception) {
            AppLogger.logger.log("Exception in Scheduling Ping Job %s", e1)
        }

        // Reload the settings and apply new state based on the settings
        loadSettingsAsync()
    }

    // === Core state transition logic ===

    fun applySettingsState(settings: SyncSettings?) {
        // A locked or waiting-for-activation state is re-applied on every call, even when the
        // state has not changed; only an unchanged, unlocked state falls through to posting
        // SyncSettingsHolder.
        if (deviceState != settings!!.currentDeviceState() ||
            (settings.isLocked || settings.isWaitingForActivation)
        ) {
            AppLogger.logger.log(
                "State change detected, From %d to %d",
                deviceState, settings.currentDeviceState()
            )

            val currentDeviceState = settings.currentDeviceState()
            if (currentDeviceState == 1 && !SetupGate.helper.isSetupComplete()) {
                // Avoid locking as get started button not yet clicked or setup time not completed
                AppLogger.logger.log("Avoid locking as get started button not yet clicked or setup time not completed from updateUI")
                // Returns before deviceState is saved, so the next call still sees a state change
                // and tries again once setup completes.
                return
            }
            // Handle / Apply the launcher settings
            DefaultLauncher.handleToggleState(currentDeviceState)
            // Some of the pending items after the activation
            updateUnlockState(settings)

            PingManager.ping(true, false)

            // If location sync is needed and the location consent was accepted, start the fallback
            if (SecurePreferences.getBoolean("should_sync_location", false) &&
                SecurePreferences.getBoolean("tos_location_consent_accepted", false)
            ) {
                LocationManager2.startFallbackTimer()
            }

            // At the end saved the state
            deviceState = settings.currentDeviceState()
        } else {
            // Notify the sync settings
            Nuovo.instance().bus().post(SyncSettingsHolder(settings))
        }
    }

    /**
     * Applies the policies for the settings' device state (0, 1, 3 or 4) and then the state change.
     */
    private fun applyDeviceStateChange(settings: SyncSettings) {
        // Any other state value, such as 2, applies no policies but still goes through
        // applySettingsState and the steps after it.
        when (settings.currentDeviceState()) {
            0 -> DevicePolicyController.unlockDevice(settings)
            1 -> DevicePolicyController.lockDevice(settings)
            3 -> DevicePolicyController.applyPhaseOnePolicies(settings)
            4 -> DevicePolicyController.applyPhaseTwoPolicies(settings)
            else -> {}
        }
        applySettingsState(settings)
        // Request re-sync
        SyncSettingsTrigger.requestSync()
        // The lock screen message and the blocked message are applied after every load, whatever the
        // device state is.
        DevicePolicyController.apply {
            setLockScreenMessage(settings.lockScreenMessage)
            setBlockedMessage(settings.blockMessage, true)
        }
    }

    // === Unlock helpers ===

    fun updateUnlockState(settings: SyncSettings) {
        if (TextUtils.equals(LockEvent.ADMIN_LOCKED.tag, settings.reason) ||
            TextUtils.equals(LockEvent.ADMIN_UNLOCKED.tag, settings.reason)
        ) {
            SecurePreferences.putValue(
                "last_locked_by_scheduled_lock_time",
                -1L
            )
            SecurePreferences.putValue(
                "locked_by_first_or_next_date",
                false
            )
            SecurePreferences.putValue("key_reason_for_offline", "")
        }

        // If the admin unlocked and if device state is not in right state, then interrupting the phaseLock if any of running
        if ((TextUtils.equals(LockEvent.ADMIN_UNLOCKED.tag, settings.reason) ||
                TextUtils.equals(LockEvent.DEV_API_UNLOCKED.tag, settings.reason)) &&
            deviceState != settings.currentDeviceState()
        ) {
            // deviceState still holds the previous state here, because applySettingsState saves
            // the new value only after calling this method.
            PhaseLockManager.updateLastPhaseLockStatus(
                PhaseLockAnalytics.Status.INTERRUPTED.ordinal,
                true
            )
        }
    }

    fun unlockOffline(authToken: String?, reason: String?) {
        AppLogger.logger.log("Unlocking using Offline method")
        val auth = DeviceAuthToken.getToken()

        // If token not matching don't allow the offline unlock
        if (TextUtils.isEmpty(auth) || !TextUtils.equals(auth, authToken)) {
            AppLogger.logger.log("Unlocking using Offline method failed as auth token donot match")
            return
        }

        // There is no observeOn here, so unlockWithSettings runs entirely on the io thread,
        // including applySettingsState. Errors are dropped without logging.
        Single.fromCallable { unlockWithSettings(reason)!! }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    private fun unlockWithSettings(reason: String?): SyncSettings? {
        val db = Nuovo.instance().database()!!
        val settings = db.syncSettingsDao().getSettings().blockingGet()

        if (settings != null) {
            // A null or empty reason keeps the reason already stored.
            if (!TextUtils.isEmpty(reason)) {
                settings.reason = reason!!
            }
            // The unlocked state is written to the database before the policies run, so later
            // loads read the unlocked state.
            settings.setState(SyncSettings.UNLOCK_DEVICE)
            Nuovo.instance().database()!!.syncSettingsDao().insert(settings)

            // Unlock the device first
            DevicePolicyController.unlockDevice(settings)
            applySettingsState(settings)
            PingManager.ping(true, false)
        }
        // Returns null when no settings row exists, and in that case nothing is changed.
        return settings
    }
}
