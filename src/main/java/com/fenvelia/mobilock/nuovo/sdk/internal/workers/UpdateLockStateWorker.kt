/*
 * Reports a single lock state and reason to the server's lock-state endpoint, identified by the
 * device's secure Android id. scheduleUpdate carries both values in the work request's input data
 * rather than in preferences. The worker then records whether the report succeeded in
 * key_sync_sim_swap_lock_status.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoLockStateModel
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoLockStateRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

/**
 * The nullable parameters are forced with !!, so construction throws if either one arrives as
 * null.
 */
class UpdateLockStateWorker(context: Context?, parameters: WorkerParameters?)
    : AbstractWorker(context!!, parameters!!) {

    override fun doWork(): Result {
        AppLogger.log("simstate : sync a lock state to Server")

        // These keys read this request's input data, not SecurePreferences. A missing reason comes
        // back as null and a missing state as -1, and both are sent as they are.
        val reasonForLockState = inputData.getString(KEY_REASON)
        val lockState = inputData.getInt(KEY_LOCK_STATE, -1)

        val call = Nuovo.instance()
                .api()
                .updateLockState(
                        DeviceUtils.getSecureAndroidId(Nuovo.INSTANCE.context()),
                        NuovoLockStateRequest(
                                NuovoLockStateModel(
                                        lockState,
                                        reasonForLockState
                                )
                        )
                )

        try {
            val response = call!!.execute()
            return if (response.isSuccessful) {
                AppLogger.log("simstate : UpdateLockStateWorker sync success")
                // This is the same flag that SyncSettingsWorker sets after it sends a stored lock
                // report.
                SecurePreferences.putValue("key_sync_sim_swap_lock_status", true)
                Result.success()
            } else {
                AppLogger.log("simstate : UpdateLockStateWorker sync failed")
                SecurePreferences.putValue("key_sync_sim_swap_lock_status", false)
                resultForError(runAttemptCount, response.code(), null)
            }
        } catch (e: Exception) {
            // An exception leaves key_sync_sim_swap_lock_status unchanged and passes -1 as the
            // code.
            return resultForError(runAttemptCount, -1, e)
        }
    }

    companion object {
        const val WORKER_TAG = "UpdateLockStateWorker"

        const val KEY_REASON = "key_reason"

        const val KEY_LOCK_STATE = "key_lock_state"

        /**
         * Uses one fixed unique name with REPLACE, so a newer call cancels a pending or running
         * update. Only the latest state and reason are sent, once a network is connected.
         */
        fun scheduleUpdate(reasonToLock: Int, reason: String?) {
            try {
                AppLogger.log("simstate : Scheduling a One Time UpdateLockStateWorker")

                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val data = Data.Builder()
                        .putInt(KEY_LOCK_STATE, reasonToLock)
                        .putString(KEY_REASON, reason)
                        .build()

                val updateLockWorkRequest = OneTimeWorkRequestBuilder<UpdateLockStateWorker>()
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build()

                WorkManager.getInstance().enqueueUniqueWork(
                        WORKER_TAG,
                        ExistingWorkPolicy.REPLACE,
                        updateLockWorkRequest)
            } catch (e: Exception) {
                AppLogger.log("simstate : Exception while scheduling a UpdateLockStateWorker %s", e)
            }
        }

        fun cancelUpdate() {
            try {
                // Cancels by that fixed unique name, and any exception is ignored.
                WorkManager.getInstance().cancelUniqueWork(WORKER_TAG)
            } catch (e: Exception) {
            }
        }
    }
}
