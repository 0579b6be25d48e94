package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import app.checkin.DeviceStateManager
import app.policy.DeviceAuthToken
import androidx.room.EmptyResultSetException
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SimStateHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DeviceInfoWork
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Used within the Trigger class
 */
internal class SimSwapCheckObserver : SingleObserver<SyncSettings> {

    override fun onSubscribe(d: Disposable) {
        // Nothing to do within this method
    }

    override fun onSuccess(syncSettings: SyncSettings) {
        // Devices without a token are neither locked nor unlocked by a SIM check.
        if (!DeviceAuthToken.hasToken()) {
            // Lock or Unlock only if the device is already registered
            return
        }
        if (syncSettings.isLockOnSimSwap) {
            val imsiNumbers = syncSettings.mappedImsiNumbers

            // A null or empty IMSI list ends the check with no change to the lock state.
            if (imsiNumbers.isNullOrEmpty()) {
                AppLogger.i("simstate : Not getting imsi numbers after conversion to list")
                return
            }

            if (SimStateHelper.shouldLockDevice(imsiNumbers)) {
                // No new lock is applied when the device is already locked and the stored sim swap
                // lock status flag is true.
                if (syncSettings.isLocked && SecurePreferences.getBoolean("key_sync_sim_swap_lock_status")) {
                    // If it's already in locked state and reason is due to some other reason, avoid locking the device

                    AppLogger.i("simstate :Not Locking device by sim swap because device already in locked state")
                } else {
                    AppLogger.i("simstate : Locking device due to sim swap")
                    // State 1 is the locked state, recorded with the SIM_SWAP_LOCK reason. The
                    // order is: save to the database, apply policies, mark local state, then
                    // notify the server.
                    syncSettings.setState(SyncSettings.LOCK_DEVICE)
                    syncSettings.reason = LockEvent.SIM_SWAP_LOCK.tag

                    // Update the sync settings with new state
                    Nuovo.instance().database()!!.syncSettingsDao().insert(syncSettings)
                    // Apply the policies immediately lock with the current status
                    DevicePolicyController.lockDevice(syncSettings)

                    // Mark local state of device as locked
                    DeviceStateManager.applySettingsState(syncSettings)

                    // Pings are cancelled once the lock is applied locally. The sync and device
                    // info work items queued after this report it.
                    PingManager.cancelPing()

                    // We queue up the sync state for the server to update this action
                    SyncSettingsWorker.enqueue(0,
                            LockEvent.SIM_SWAP_LOCK.tag)

                    DeviceInfoWork.schedule(false)
                }
            } else {
                // Only a lock whose reason is SIM_SWAP_LOCK is undone here. Locks with any other
                // reason stay in place.
                if (LockEvent.SIM_SWAP_LOCK.tag == syncSettings.reason && syncSettings.isLocked) {
                    // The SIM no longer requires locking and the previous lock was due to a sim swap, so unlock it.

                    AppLogger.i("simstate : Un-Locking device due to sim swap")
                    // Only the reason is changed on the object. The actual unlock is done by
                    // DeviceStateManager.unlockOffline.
                    syncSettings.reason = LockEvent.SIM_SWAP_UNLOCK.tag

                    // Update the sync settings with new state
                    Nuovo.instance().database()!!.syncSettingsDao().insert(syncSettings)

                    // Mark local state of device as unlocked
                    DeviceStateManager.unlockOffline(DeviceAuthToken.getToken(),null)


                    // We queue up the sync state for the server to update this action
                    SyncSettingsWorker.enqueue(1,
                            LockEvent.SIM_SWAP_UNLOCK.tag)

                    DeviceInfoWork.schedule(false)
                }
            }
        } else {
            // If SIM swapping lock is not enable then first we check  for old reason  its for sim swap
            // Then we check if it has previously been locked
            // If both the preconditions are satisfied then unlock the device
            if ((LockEvent.SIM_SWAP_LOCK.tag == syncSettings.reason) && syncSettings.isLocked) {
                // The same unlock path runs when the lock-on-SIM-swap flag is off but an earlier
                // SIM swap lock is still active.
                AppLogger.i("simstate : Admin disabled sim lock flag from dashboard so Un-Locking device due to sim swap")
                syncSettings.reason = LockEvent.SIM_SWAP_UNLOCK.tag

                Nuovo.instance().database()!!.syncSettingsDao().insert(syncSettings)
                DeviceStateManager.unlockOffline(DeviceAuthToken.getToken(),null)


                // We queue up the sync state for the server to update this action
                SyncSettingsWorker.enqueue(1,
                        LockEvent.SIM_SWAP_UNLOCK.tag)

                DeviceInfoWork.schedule(false)
            }
        }

    }

    override fun onError(e: Throwable) {
        // Only a missing SyncSettings row is logged. Every other error is dropped silently.
        if (e is EmptyResultSetException) {
            AppLogger.i("simstate : SyncSettings not found for SIM swap check")
        }
    }
}
