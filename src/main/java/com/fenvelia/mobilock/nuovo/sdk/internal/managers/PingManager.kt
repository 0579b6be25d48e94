/*
 * Schedules server pings through one of two mechanisms, a legacy alarm or a one-time worker,
 * chosen by a boolean preference that is cached in memory. Sync settings are compared with the
 * last device state recorded as synced, and a mismatch triggers an immediate ping. When no
 * settings are supplied, they are first loaded from the database on an io thread.
 * triggerValtaLorIfDue limits the lock schedule check to at most once an hour when it is called
 * from the ping path.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoPingAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.NuovoPingWorker
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import valtalor.ValtaLorManager

object PingManager {

    init {
        refreshLegacyFlag()
    }

    /**
     * Later changes to the preference take effect only after refreshLegacyFlag is called.
     */
    private var useLegacyAlarm: Boolean = SecurePreferences.getBoolean("use_legacy_ping_alarm", false)

    /**
     * isImmediate is passed through to whichever scheduler the cached flag selects.
     */
    fun ping(isImmediate: Boolean = true, shouldSyncOnFailure: Boolean = false) {
        if (useLegacyAlarm) NuovoPingAlarm.schedulePing(isImmediate)
        else NuovoPingWorker.scheduleOneTimePing(isImmediate)
    }

    // ---------------- PRIVATE HELPERS ----------------

    private fun pingIfNotSynced(settings: SyncSettings?) {
        // The stored state defaults to -1. For example, on a device that has never synced, a
        // current state of 2 does not match, so a ping is sent.
        if (settings != null && !isSyncedWith(settings)) {
            AppLogger.d(
                "going to do ping as it seems not synced current state - %s and synced state - %s",
                settings.currentDeviceState(), SecurePreferences.getInt("last_ping_state_synced", -1)
            )
            ping(true, false)
        }
    }

    private fun ignoreError(error: Throwable) {
        // no-op
    }

    private fun syncFromDatabase() {
        // onErrorComplete turns a failed load into completion. Neither callback then receives it,
        // and no ping is sent.
        Single.fromCallable { loadSyncSettings() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe(
                { x -> pingIfNotSynced(x) },
                { x -> ignoreError(x) }
            )
    }

    private fun loadSyncSettings(): SyncSettings {
        // blockingGet is acceptable here because this only runs inside the io-scheduled callable.
        return Nuovo.instance().database()!!.syncSettingsDao().loadSettings().blockingGet()
    }

    // ---------------- PUBLIC HELPERS ----------------

    fun handleSyncSettings(settings: SyncSettings?) {
        if (settings != null) {
            pingIfNotSynced(settings)
        } else {
            syncFromDatabase()
        }
    }

    fun cancelPing() {
        if (useLegacyAlarm) NuovoPingAlarm.cancelPing()
        else NuovoPingWorker.cancelRuntimeWork()
    }

    fun isLegacyAlarm(): Boolean {
        return useLegacyAlarm
    }

    fun triggerValtaLorIfDue() {
        // The first call only records the current time. For example, a first call at time T
        // triggers nothing, and the earliest check runs on a call made more than an hour after T.
        var lastRun = SecurePreferences.getLong("last_triggered_lock_schedule_from_ping", 0L)
        if (lastRun == 0L) {
            lastRun = System.currentTimeMillis()
            SecurePreferences.putValue("last_triggered_lock_schedule_from_ping", lastRun)
        }

        // Run at most once an hour
        if (System.currentTimeMillis() - lastRun > 3600000L) {
            // The timestamp is updated before loading, so a failing load still waits a full hour
            // before the next attempt.
            SecurePreferences.putValue("last_triggered_lock_schedule_from_ping", System.currentTimeMillis())
            val valtaLor = ValtaLor.loadOnSameThread()
            // The lock check runs only if a schedule exists and is active, or if it has lock
            // dates.
            if (valtaLor != null && (ValtaLorManager.isSchedulerActive(valtaLor) || ValtaLorManager.hasLockDates(valtaLor))) {
                AppLogger.d("Going to trigger lock schedule from NuovoPingManager")
                ValtaLorManager.checkAndApplyLock()
            }
        }
    }

    fun resetPingSchedule() {
        // Both mechanisms are cancelled regardless of the cached flag, so neither one is left
        // pending after a mode switch.
        NuovoPingWorker.cancelRuntimeWork()
        NuovoPingAlarm.cancelPing()
    }

    fun isSyncedWith(settings: SyncSettings?): Boolean {
        // A null settings value returns false. A state that has never been stored reads as -1.
        return (
            settings != null &&
            SecurePreferences.getInt(
                "last_ping_state_synced",
                -1
            ) == settings.currentDeviceState()
        )
    }

    fun refreshLegacyFlag() {
        useLegacyAlarm = SecurePreferences.getBoolean("use_legacy_ping_alarm", false)
    }
}
