package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoHeartbeatAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoPingAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.NuovoPingWorker
import valtalor.ValtaLorManager

/**
 * Central Sync Settings Manager needs to handle all the Policies
 * that needs to be take care before and after the SyncSettings sync
 *
 * Listeners for the sync before and sync success is taken care herein
 */
object SyncSettingsManager {

    /**
     * Sets the EulaUrl and whether to show EULA message on first account add
     * and the eula message to show in a secure preference
     *
     * @param syncSettings Sync Settings with Eula related values
     */
    private fun storeEulaSettings(syncSettings: SyncSettings) {
        // A null EULA URL is stored as an empty string, so the "eula_url" key is overwritten on
        // every call and never keeps an older URL.
        val eulaURL = syncSettings.mEulaURL ?: ""
        val showEulaMessage = syncSettings.mShowEulaMessageOnFirstAccountAdd
        val eulaMessage = syncSettings.mEulaMessageOnFirstAccountAdd

        SecurePreferences.putValue("eula_url", eulaURL)

        SecurePreferences.putValue(
            "show_eula_on_first_account_add",
            showEulaMessage
        )
        SecurePreferences.putValue(
            "eula_message_on_first_account_add",
            eulaMessage
        )
        // The location keys are written only when the location block is present. When it is null,
        // the previously stored values stay in place.
        syncSettings.mLocationSyncSetting?.let {
            SecurePreferences.putValue("should_sync_location", it.shouldSyncLocation())
            SecurePreferences.putValue("location_sync_interval", it.locationSyncInterval)
        }
    }

    /**
     * Apply the sync settings conditionally to the local
     * 1. Do the phase locking masters exist? - Apply it to local
     * 2. Do the Schedule master exists? - Apply it to local
     * 3. Take care of EULA settings
     *
     * @param syncSettings Current Sync Settings
     */
    fun apply(syncSettings: SyncSettings?) {
        // All steps share one try block. If any step throws, the steps after it are skipped and
        // the error is only logged. A null syncSettings fails at the first `!!`, so nothing is
        // applied.
        try {
            // Update the app last set update policies in local
            AppUpdateManager.refreshUpdates(syncSettings!!.appUpdateList)

            // If the phase locking settings exists, store it locally
            applyPhaseLocking(syncSettings.phaseLockingSettings)

            // If there is a master schedule apply it back locally
            SyncSettings.createOrUpdateValtaLor(syncSettings)
            ValtaLorManager.applySchedule(syncSettings.valtaLor)

            // If the managed push needs to be enabled start pushy listener if not started yet
            DeviceUtils.startPushyListening(Nuovo.instance().context())

            // Handle EULA URL variables locally
            storeEulaSettings(syncSettings)
        } catch (e: Throwable) {
            AppLogger.e(e, "NuovoSyncSettingsManager # apply")
        }
    }

    /**
     * Handle all possible before settings here within this block
     *
     * @param syncSettings Current Sync Settings
     * @return Sync Settings object
     */
    fun beforeSync(syncSettings: SyncSettings): SyncSettings {
        // Errors are logged and swallowed, so the same object is always returned. It may have been
        // partly adjusted before the failure.
        try {
            // Sync the packages that are blocked from uninstalling
            UninstallBlockManager.INSTANCE.syncBlockedPackages(syncSettings.blockedUninstallPackages)

            /**
             * If there is a change in the preferred default pinging mechanism
             *
             * Immediately stop the in-flight jobs(alarm or worker)
             * Starts the pinging pipeline using the new mechanism
             * Queues up a ping event
             */
            val useLegacyPingAlarm = SecurePreferences.getBoolean("use_legacy_ping_alarm", false)

            // The mechanism is switched only when the stored flag differs from the server value.
            // An unchanged setting causes no rescheduling and no extra ping.
            if (useLegacyPingAlarm != syncSettings.shouldUsePingAlarm()) {
                AppLogger.i("Found ping method change from local state - %s, to server state - %s",
                        useLegacyPingAlarm, syncSettings.shouldUsePingAlarm())
                // The new flag is persisted before refreshLegacyFlag is called and before the old
                // job is cancelled.
                SecurePreferences.putValue("use_legacy_ping_alarm", syncSettings.shouldUsePingAlarm())
                PingManager.refreshLegacyFlag()

                // Both branches end with one immediate ping that does not start a sync if it
                // fails.
                if (syncSettings.shouldUsePingAlarm()) {
                    // If the server default has changed to alarm, this was previously worker
                    AppLogger.i("Cancelling ping worker and scheduling ping alarm")
                    NuovoPingWorker.cancelRuntimeWork()
                    NuovoHeartbeatAlarm.scheduleNext()

                    // Queue up a ping event for the server end to take care of user state change
                    PingManager.ping(isImmediate = true, shouldSyncOnFailure = false)
                } else {
                    // If the server default has changed to worker, this was previously alarm
                    AppLogger.i("Cancelling ping alarm and scheduling ping worker")
                    NuovoPingAlarm.cancelPing()

                    // Queue up a ping event for the server end to take care of user state change
                    PingManager.ping(isImmediate = true, shouldSyncOnFailure = false)
                }
            }

            // If it is a skip on admin lock, we follow normal phase lock alone
            val phaseLockingSettings = syncSettings.phaseLockingSettings
            // The retention check runs only when phase locking settings exist and
            // isSkipOnAdminLock is false.
            if (phaseLockingSettings != null && !phaseLockingSettings.isSkipOnAdminLock) {
                // We don't want to allow phase locking if the device is already locked
                if (syncSettings.currentDeviceState() == 1 &&
                        (TextUtils.equals(LockEvent.ADMIN_LOCKED.tag, syncSettings.reason)
                                || TextUtils.equals(LockEvent.DEV_API_LOCKED.tag, syncSettings.reason))) {
                    // If the device is locked due to admin action, but now we're trying to lock due to a schedule change
                    // Check if the device is between phase locking, if yes retain the existing state and settings

                    val shouldRetainLockState = ValtaLor.loadOnSameThread()?.let {
                        // With no stored ValtaLor this block is skipped, and
                        // shouldRetainLockState falls back to false.
                        val isCurrentlyBetweenPhaseLock = PhaseLockManager.isBetweenPhaseLock(it)
                        // States 3 and 4 are the phase locking states
                        val alreadyInPhaseLockingState = SecurePreferences.getInt("current_device_state", 0) == 3 ||
                                SecurePreferences.getInt("current_device_state", 0) == 4

                        // The state is retained only when the schedule is between phase locks and
                        // the stored state is already 3 or 4. For example, stored 3 with a
                        // schedule outside phase lock does not retain.
                        isCurrentlyBetweenPhaseLock && alreadyInPhaseLockingState
                    } ?: false

                    // The server's locked state 1 is replaced by the stored local state, which
                    // defaults to 0, so the admin or API lock does not replace the phase lock in
                    // progress.
                    if (shouldRetainLockState) {
                        // Retain the device lock state
                        syncSettings.setState(SecurePreferences.getInt("current_device_state", 0))

                        AppLogger.i("Avoid complete locking device because of device already locked in phase lock %s and skip phase locking if device is locked from dashboard or API is disabled",
                                SecurePreferences.getInt("current_device_state", 0))
                    }
                }
            }
        } catch (e: Throwable) {
            AppLogger.e(e, "NuovoSyncSettingsManager # doBeforeSyncSettingEvent")
        }
        return syncSettings
    }

    /**
     * If the phase locking settings exists, store it locally
     *
     * @param phaseLockingSettings Phase Locking Settings to be updated to local
     */
    fun applyPhaseLocking(phaseLockingSettings: PhaseLockingSettings?) {
        // Null settings, or a mode or type of -1, clear both the settings and every stored phase
        // lock app. Nothing is merged.
        if (phaseLockingSettings == null ||
                phaseLockingSettings.phaseLockMode == -1 || phaseLockingSettings.phaseLockType == -1) {
            PhaseLockingSettings.clear()
            PhaseLockApps.deleteAll()
        } else {
            // The settings are saved first, then the app list is replaced from the same object.
            PhaseLockingSettings.save(phaseLockingSettings)

            val phaseLockApps = phaseLockingSettings.apps as List<PhaseLockApps>
            PhaseLockApps.store(phaseLockApps)
        }
    }
}
