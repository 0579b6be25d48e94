/*
 * Holds the device policy settings read from the backend response, plus companion helpers that
 * store and load them. Each JSON key maps to an m-prefixed field through Gson's @SerializedName,
 * and accessors read the fields back, some of them transformed. mDeviceState is compared against
 * the companion constants to answer lock-state questions. The companion reads the record from
 * syncSettingsDao()'s getCurrentSettings, either blocking the calling thread or wrapped in RxJava
 * types. save() reuses the stored record's id and then mirrors the lock state into
 * SecurePreferences, while a raw lock-screen JSON string is cached on its own in a static field
 * backed by SecurePreferences.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import io.reactivex.Observable
import io.reactivex.Single

class SyncSettings {
    /**
     * Not part of the backend response. save() carries it over from the stored settings
     * so that the stored record keeps the same id.
     */
    var id: Long = 0

    @SerializedName("phased_locking")
    @JvmField
    var mPhaseLockingSettings: PhaseLockingSettings? = null

    @SerializedName("device_state")
    @JvmField
    var mDeviceState: Int = 0

    @SerializedName("device_state_reason")
    @JvmField
    var mReason: String? = null

    fun setState(mDeviceState: Int) {
        this.mDeviceState = mDeviceState
    }

    var reason: String?
        get() = mReason
        set(reason) {
            mReason = reason
        }

    @SerializedName("first_lock_date_in_millis")
    @JvmField
    var mFirstLockDateInMillis: Long = -1

    @SerializedName("next_lock_date_in_millis")
    @JvmField
    var mNextLockDateInMillis: Long = -1

    /**
     * True only for LOCK_DEVICE (1), so the phase states 3 and 4 read as not locked here; save()
     * mirrors this value into SecurePreferences.
     */
    val isLocked: Boolean
        get() = mDeviceState == LOCK_DEVICE

    val isWaitingForActivation: Boolean
        get() = mDeviceState == WAITING_FOR_ACTIVATION

    fun isPhaseOneLocked(): Boolean {
        return mDeviceState == PHASE_ONE_LOCK
    }

    val isPhaseTwoLocked: Boolean
        get() = mDeviceState == PHASE_TWO_LOCK

    /**
     * Accepts any companion state constant; for example, isLockedInPhase(PHASE_TWO_LOCK) is true
     * only when mDeviceState is 4.
     */
    fun isLockedInPhase(phase: Int): Boolean {
        return mDeviceState == phase
    }

    @SerializedName("lock_schedule")
    @JvmField
    var mValtaLor: ValtaLor? = null

    val valtaLor: ValtaLor?
        get() = mValtaLor

    @SerializedName("app_updates")
    @JvmField
    var appUpdateList: List<NuovoAppUpdateModel>? = null

    fun getAppUpdateList(): List<NuovoAppUpdateModel>? {
        return appUpdateList
    }

    val phaseLockingSettings: PhaseLockingSettings?
        get() = mPhaseLockingSettings

    fun currentDeviceState(): Int {
        return mDeviceState
    }

    fun firstLockDate(): Long {
        return mFirstLockDateInMillis
    }

    fun nextLockDate(): Long {
        return mNextLockDateInMillis
    }

    @SerializedName("allow_outgoing_calls")
    @JvmField
    var mAllowOutgoingCalls: Boolean = false

    fun allowOutgoingCalls(): Boolean {
        return mAllowOutgoingCalls
    }

    @SerializedName("allow_messaging_app")
    @JvmField
    var mAllowMessagingApp: Boolean = false

    fun allowMessagingApp(): Boolean {
        return mAllowMessagingApp
    }

    @SerializedName("allow_factory_reset")
    @JvmField
    var mAllowFactoryReset: Boolean = false

    fun allowFactoryReset(): Boolean {
        return mAllowFactoryReset
    }

    @SerializedName("disable_safe_mode")
    @JvmField
    var mDisableSafeMode: Boolean = false

    /**
     * Inverts the backend flag, so disable_safe_mode=true gives false, and an absent flag (default
     * false) allows safe mode.
     */
    fun allowSafeMode(): Boolean {
        return !mDisableSafeMode
    }

    @SerializedName("allow_usb_debugging")
    @JvmField
    var mAllowUSBDebugging: Boolean = false

    fun allowUSBDebugging(): Boolean {
        return mAllowUSBDebugging
    }

    @SerializedName("persist_do_state")
    @JvmField
    var mAllowAdvancedFRP: Boolean = false

    fun allowAdvancedFRP(): Boolean {
        return mAllowAdvancedFRP
    }

    @SerializedName("hide_agent")
    @JvmField
    var mHideAgent: Boolean = false

    fun hideAgent(): Boolean {
        return mHideAgent
    }

    @SerializedName("lock_on_sim_change")
    @JvmField
    var mLockOnSimSwap: Boolean = false

    val isLockOnSimSwap: Boolean
        get() = mLockOnSimSwap

    @SerializedName("ping_duration")
    @JvmField
    var mPingDuration: Long = 0L

    fun pingDuration(): Long {
        return mPingDuration
    }

    @SerializedName("use_legacy_ping_alarm")
    var mUseLegacyPingAlarm: Boolean = false

    fun shouldUsePingAlarm(): Boolean {
        return mUseLegacyPingAlarm
    }

    @SerializedName("homepage_url")
    @JvmField
    var mHomepageURL: String? = null

    fun homePageURL(): String? {
        return mHomepageURL
    }

    @SerializedName("eula_url")
    var mEulaURL: String? = null

    @SerializedName("show_eula_for_already_enrolled_device")
    var mShowEulaForAlreadyEnrolledDevice: Boolean = false

    @SerializedName("show_eula_message_on_first_account_add")
    var mShowEulaMessageOnFirstAccountAdd: Boolean = false

    @SerializedName("eula_message_on_first_account_add")
    var mEulaMessageOnFirstAccountAdd: String? = null

    @JvmField
    var mFrpId: String? = null

    fun setFrpId(mFrpId: String?) {
        this.mFrpId = mFrpId
    }

    @SerializedName("frp_ids")
    @JvmField
    var mFrpIds: List<String>? = ArrayList()

    /**
     * Returns null for both a null and an empty list, so a non-null result always has at least one
     * element; for example, ["a","b"] becomes a two-element array.
     */
    fun getFRPIds(): Array<String>? {
        return if (mFrpIds != null && mFrpIds!!.isNotEmpty()) {
            val frpIDs = arrayOfNulls<String>(mFrpIds!!.size)
            mFrpIds?.toTypedArray()
        } else {
            null
        }
    }

    @SerializedName("add_account")
    @JvmField
    var mAddAccount: String = "com.google"

    fun addAccount(): String {
        return mAddAccount
    }

    @SerializedName("mapped_imsi")
    @JvmField
    var mMappedIMSIs: List<String>? = ArrayList()
    val mappedImsiNumbers: List<String>?
        get() {
            // Applies the same rule as getFRPIds, so an empty mapped_imsi list reads as null.
            return if (mMappedIMSIs != null && !mMappedIMSIs!!.isEmpty()) {
                mMappedIMSIs
            } else {
                null
            }
        }

    @SerializedName("block_message")
    @JvmField
    var mBlockMessage: String? = null

    val blockMessage: String?
        get() = mBlockMessage

    @SerializedName("lock_screen_message")
    @JvmField
    var mLockScreenMessage: String? = null

    val lockScreenMessage: String?
        get() = mLockScreenMessage

    @SerializedName("disable_unknown_sources")
    @JvmField
    var mDisableUnknownSources = false

    fun shouldDisableUnknownSources(): Boolean {
        return mDisableUnknownSources
    }

    @SerializedName("uninstall_block_packages")
    @JvmField
    var mBlockedUninstallPackages: List<String>? = ArrayList()

    val blockedUninstallPackages: List<String>?
        get() = try {
            mBlockedUninstallPackages
        } catch (exception: Exception) {
            null
        }

    @SerializedName("sync_location")
    var mLocationSyncSetting: SyncLocationModel? = null

    @Suppress("SpellCheckingInspection")
    interface Columns {
        /**
         * These are storage column names, and some differ from the JSON keys: lock_on_sim_swap
         * versus lock_on_sim_change, mapped_imsi_numbers versus mapped_imsi, and allow_safe_mode
         * where the JSON carries disable_safe_mode.
         */
        companion object {
            const val ID = "id"
            const val DEVICE_STATE = "device_state"
            const val BLOCK_MESSAGE = "block_message"
            const val LOCK_SCREEN_MESSAGE = "lock_screen_message"
            const val HOMEPAGE_URL = "homepage_url"
            const val PING_DURATION = "ping_duration"
            const val STATE_REASON = "device_state_reason"
            const val ALLOW_FACTORY_RESET = "allow_factory_reset"
            const val ALLOW_MESSAGING_APP = "allow_messaging_app"
            const val ALLOW_OUTGOING_CALLS = "allow_outgoing_calls"
            const val ALLOW_USB_DEBUGGING = "allow_usb_debugging"
            const val LOCK_ON_SIM_SWAP = "lock_on_sim_swap"
            const val ALLOW_ADVANCE_FRP = "persist_do_state"
            const val FRP_IDS = "frp_ids"
            const val MAPPED_IMSI = "mapped_imsi_numbers"
            const val FRP_ID = "frp_id"
            const val ALLOW_SAFE_MODE = "allow_safe_mode"
            const val ADD_ACCOUNT = "add_account"
            const val HIDE_AGENT = "hide_agent"
            const val DISABLE_UNKNOWN_SOURCES = "disable_unknown_sources"
        }
    }

    companion object {
        /**
         * These are the device_state values that the state accessors compare mDeviceState against.
         */
        const val UNKNOWN = -1
        const val UNLOCK_DEVICE = 0
        const val LOCK_DEVICE = 1
        const val WAITING_FOR_ACTIVATION = 2
        const val PHASE_ONE_LOCK = 3
        const val PHASE_TWO_LOCK = 4

        /**
         * Holds an in-memory copy of the raw lock-screen JSON; while it is null or empty,
         * lockScreenSettings() reloads it from SecurePreferences.
         */
        private var sLockScreenSettings: String? = null

        fun loadLockScreenSettings() {
            try {
                // A read failure is swallowed and leaves the cached value as it was.
                sLockScreenSettings = SecurePreferences.getString("key_lockscreen_settings", null)
            } catch (e: Exception) {

            }
        }

        fun setLockScreenSettings(responseAsJSON: String) {
            // Storage is written first and then the cache, so later reads from either source
            // agree.
            SecurePreferences.putValue("key_lockscreen_settings", responseAsJSON)
            sLockScreenSettings = responseAsJSON
        }

        fun lockScreenSettings(): String? {
            // The reload repeats on every call for as long as the cache stays null or empty.
            if (TextUtils.isEmpty(sLockScreenSettings)) {
                loadLockScreenSettings()
            }

            return sLockScreenSettings
        }

        fun loadAsSingle(): Single<SyncSettings> {
            return try {
                // The !! turns a missing database into an exception that is caught below, so the
                // failure reaches subscribers as Single.error instead of being thrown.
                Nuovo.instance().database()!!.syncSettingsDao().getSettings()
            } catch (e: Exception) {
                Single.error(e)
            }
        }

        fun save(syncSettings: SyncSettings?) {
            try {
                // This is a blocking read; if it yields null, the incoming settings keep their own
                // id.
                val settings = getSettingsOnCallingThread()
                if (settings != null && syncSettings != null) {
                    // Copying the stored id makes the insert carry that row's id, for example 5,
                    // instead of the default 0.
                    syncSettings.id = settings.id
                }
                Nuovo.instance().database()!!.syncSettingsDao().insert(syncSettings)
                // Mirror the lock state into the secure preferences on every save.
                SecurePreferences.putValue("key_is_locked_in_nuovo", syncSettings?.isLocked)
                // Stores the raw state number, for example 3 for PHASE_ONE_LOCK, next to the
                // boolean above.
                SecurePreferences.putValue("current_device_state", syncSettings?.currentDeviceState())
            } catch (e: Exception) {
                // Failures are logged and not rethrown, so callers get no signal that nothing was
                // written.
                AppLogger.logger.e(e, "SyncSettings#Save Expection")
            }
        }

        /**
         * This method will block invoking thread
         */
        fun getSettingsOnCallingThread(): SyncSettings? {
            // A thrown read yields null without logging; getBasicSettingsOnCallingThread is the
            // variant that logs.
            return try {
                (Nuovo.instance().database()!!.syncSettingsDao().getCurrentSettings())
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Synchronized read of the stored settings that logs failures.
         */
        @Synchronized
        fun getBasicSettingsOnCallingThread(): SyncSettings? {
            // @Synchronized locks on the companion object, so concurrent calls to this method run
            // one at a time; the other readers take no lock.
            return try {
                (Nuovo.instance().database()!!.syncSettingsDao().getCurrentSettings())
            } catch (e: Exception) {
                AppLogger.logger.e("SyncSettings#getBasicSettingsOnCallingThread exception", e.stackTrace)
                null
            }
        }

        /**
         * Note:- Consuming Thread should be on IO Thread.
         */
        fun loadAsObservable(): Observable<NuovoOptional<SyncSettings?>> {
            // fromCallable defers the blocking read until subscription and runs it on the
            // subscribing scheduler; the NuovoOptional wrapper lets a null result through, since
            // RxJava streams cannot emit null.
            return Observable.fromCallable {
                NuovoOptional(getSettingsOnCallingThread())
            }
        }

        @Suppress("INACCESSIBLE_TYPE")
        fun loadAsObservable3(): io.reactivex.rxjava3.core.Observable<NuovoOptional<SyncSettings>> {
            // Performs the same deferred read as loadAsObservable, for RxJava 3 callers.
            return io.reactivex.rxjava3.core.Observable.fromCallable {
                NuovoOptional(getSettingsOnCallingThread())
            }
        }

        fun createOrUpdateValtaLor(syncSettings: SyncSettings?) {
            // Needs a non-null argument, because the !! throws NullPointerException and nothing
            // here catches it.
            val schedule = ValtaLor.generate(syncSettings!!.valtaLor, syncSettings.firstLockDate(), syncSettings.nextLockDate())
            // A null result leaves the existing mValtaLor in place instead of clearing it.
            if (schedule != null) {
                syncSettings.mValtaLor = schedule
            }
        }
    }
}
