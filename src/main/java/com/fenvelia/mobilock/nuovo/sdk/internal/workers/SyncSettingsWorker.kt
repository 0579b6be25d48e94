/*
 * Talks to the server's settings sync endpoint, either as a WorkManager job through doWork or on
 * the caller's thread through syncNow. A lock state and reason parked in SecurePreferences by
 * enqueue(reasonToLock, reason) are sent with the next sync from either path. They are cleared
 * only after a successful response, and key_sync_sim_swap_lock_status records whether that report
 * reached the server. Successful responses pass through SyncSettingsManager.beforeSync and are
 * saved; unless the job carries ignore_response, they are also applied and announced to
 * DeviceStateManager. Failures reset the widget's refreshing flag and re-allow background data,
 * and in the worker they go to resultForError.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.checkin.DeviceStateManager
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.result.SyncSettingsResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.component.RefreshWidgetProvider
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.SyncSettingsManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoLockStateModel
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoLockStateRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import java.util.concurrent.TimeUnit

class SyncSettingsWorker(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {

    /**
     * Runs on a WorkManager background thread, and the request is made with a blocking execute, so
     * the whole sync finishes inside this call.
     */
    override fun doWork(): Result {
        AppLogger.log("Sending a Sync to Server")
        // Called on every run before the request is built, whatever the outcome turns out to be.
        DevicePolicyController.enforceAlwaysOnVpn()

        //Check whether any state is sent to server
        val sharedPreferences = SecurePreferences
        val lockState: Int = sharedPreferences.getInt(KEY_LOCK_STATE, -1)
        val reasonForLockState: String = sharedPreferences.getString(KEY_REASON, "")
        // enqueue(reasonToLock, reason) sets this to true. The response is then saved but not applied to the
        // device.
        val ignoreResponse: Boolean = inputData.getBoolean("ignore_response", false)

        // A report is sent only when both values are set. A stored state of 1 with an empty
        // reason, or a reason with the default -1, falls back to the plain syncSettings call.
        val call = if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
            val syncSettingsData = NuovoLockStateRequest(NuovoLockStateModel(lockState,
                    reasonForLockState))

            Nuovo.instance()
                    .api()
                    .syncSettings(syncSettingsData)
        } else {
            Nuovo.instance()
                    .api()
                    .syncSettings()
        }

        return try {
            // Any exception here, including one from the !! when the api returns null, lands in
            // the catch below.
            val response = call!!.execute()
            if (response.isSuccessful) {
                var syncSettings = response.body()
                if (syncSettings != null) {
                    // beforeSync may return a different object, and the returned one is what gets
                    // saved and later applied.
                    syncSettings = SyncSettingsManager.beforeSync(syncSettings)
                    SyncSettings.save(syncSettings)
                }
                //Clear the values if successful
                if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                    AppLogger.log("Clearing stored state and reason")
                    // Marks that the stored lock report reached the server; both failure branches
                    // set it to false instead.
                    sharedPreferences.putValue("key_sync_sim_swap_lock_status", true)
                    sharedPreferences.putValue(KEY_LOCK_STATE, -1)
                    sharedPreferences.putValue(KEY_REASON, "")
                }

                // With ignore_response the reply is only saved. No result event is sent and
                // nothing is applied, and the widget flag and background data are left as they
                // are.
                if (!ignoreResponse) {
                    DeviceStateManager.onEventMainThread(SyncSettingsResult(response))
                    SyncSettingsManager.apply(syncSettings)
                    RefreshWidgetProvider.setRefreshing(true)
                    DevicePolicyController.allowAllBackgroundData()
                }
                // Queued after every successful response, whether or not the reply was applied.
                LockScreenSettingsWorker.enqueue()

                Result.success()
            } else {
                AppLogger.log("Error in SS %s", response.code())
                if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                    sharedPreferences.putValue("key_sync_sim_swap_lock_status", false)
                }

                RefreshWidgetProvider.setRefreshing(false)
                DevicePolicyController.allowAllBackgroundData()
                // The HTTP status code is passed on with the attempt count; the exception path
                // below passes -1 and the exception instead.
                resultForError(runAttemptCount, response.code(), null)
            }
        } catch (e: Exception) {
            AppLogger.log("Exception in SS %s", e)

            if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                SecurePreferences.putValue("key_sync_sim_swap_lock_status", false)
            }

            RefreshWidgetProvider.setRefreshing(false)
            DevicePolicyController.allowAllBackgroundData()
            resultForError(runAttemptCount, -1, e)
        }
    }

    companion object {
        /**
         * Used as the prefix of each unique work name, not as a WorkManager tag; cancelSync
         * cancels by the class name instead.
         */
        const val WORKER_TAG = "SyncSettingsWorker"

        const val KEY_REASON = "key_reason"

        /**
         * Written by enqueue(reasonToLock, reason) together with KEY_REASON, but unlike KEY_REASON
         * it is never cleared in this class.
         */
        const val KEY_REASON_FOR_OFFLINE = "key_reason_for_offline"

        const val KEY_LOCK_STATE = "key_lock_state"

        /**
         * Queues a run with default input data, so ignore_response reads as false and the reply is
         * applied.
         */
        fun enqueue() {
            try {
                AppLogger.log("Scheduling a One Time SyncSettings Worker")
                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                val syncSettingsWorkRequest = OneTimeWorkRequestBuilder<SyncSettingsWorker>()
                        .setConstraints(constraints)
                        .build()
                // The unique name includes the current time in milliseconds, so KEEP only drops a
                // second call made in the same millisecond. Any other call queues another run,
                // which waits for a connected network.
                WorkManager.getInstance()
                        .enqueueUniqueWork(
                                WORKER_TAG + System.currentTimeMillis(),
                                ExistingWorkPolicy.KEEP,
                                syncSettingsWorkRequest)
            } catch (e: Exception) {
                AppLogger.log("Exception while scheduling a one-off sync %s", e)
            }
        }

        /**
         * Repeats the worker's sync and blocks the calling thread until the request finishes.
         * Unlike doWork, it always applies the reply, never queues LockScreenSettingsWorker and
         * has no retry; failures are only logged.
         */
        fun syncNow() {
            try {
                AppLogger.log("Sending a Sync to Server")
                DevicePolicyController.enforceAlwaysOnVpn()

                //Check whether any state is sent to server
                val sharedPreferences = SecurePreferences
                val lockState: Int = sharedPreferences.getInt(KEY_LOCK_STATE, -1)
                val reasonForLockState: String = sharedPreferences.getString(KEY_REASON, "")

                val call = if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                    val syncSettingsData = NuovoLockStateRequest(NuovoLockStateModel(lockState,
                            reasonForLockState))

                    Nuovo.instance()
                            .api()
                            .syncSettings(syncSettingsData)
                } else {
                    Nuovo.instance()
                            .api()
                            .syncSettings()
                }

                try {
                    val response = call!!.execute()
                    if (response.isSuccessful) {
                        // A missing body yields null, and that null is still passed to save and
                        // apply.
                        val syncSettings = response.body()?.run(SyncSettingsManager::beforeSync)
                        SyncSettings.save(syncSettings)
                        //Clear the values if successful
                        if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                            AppLogger.log("Clearing stored state and reason")
                            sharedPreferences.putValue("key_sync_sim_swap_lock_status", true)
                            sharedPreferences.putValue(KEY_LOCK_STATE, -1)
                            sharedPreferences.putValue(KEY_REASON, "")
                        }

                        DeviceStateManager.onEventMainThread(SyncSettingsResult(response))
                        SyncSettingsManager.apply(syncSettings)
                        RefreshWidgetProvider.setRefreshing(true)
                        DevicePolicyController.allowAllBackgroundData()
                    } else {
                        AppLogger.log("Error in SS %s", response.code())
                        if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                            sharedPreferences.putValue("key_sync_sim_swap_lock_status", false)
                        }

                        RefreshWidgetProvider.setRefreshing(false)
                        DevicePolicyController.allowAllBackgroundData()
                    }
                } catch (e: Exception) {
                    AppLogger.log("Exception in SS %s", e)

                    if (lockState != -1 && !TextUtils.isEmpty(reasonForLockState)) {
                        SecurePreferences.putValue("key_sync_sim_swap_lock_status", false)
                    }

                    RefreshWidgetProvider.setRefreshing(false)
                    DevicePolicyController.allowAllBackgroundData()
                }
            } catch (e: Exception) {
                AppLogger.log("syncNow with exception %s", e)
            }
        }

        /**
         * Waits 15 seconds on the IO scheduler, then enqueues the same request as enqueue().
         */
        fun scheduleHouseKeepingSync() {
            CompletableSchedulers.delayOnIoThread(15, TimeUnit.SECONDS, object : ActionObserver() {
                override fun runAction() {
                    try {
                        AppLogger.log("Scheduling a One Time SyncSettings Worker")
                        val constraints = Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        val syncSettingsWorkRequest = OneTimeWorkRequestBuilder<SyncSettingsWorker>()
                                .setConstraints(constraints)
                                .build()
                        WorkManager.getInstance()
                                .enqueueUniqueWork(
                                        WORKER_TAG + System.currentTimeMillis(),
                                        ExistingWorkPolicy.KEEP,
                                        syncSettingsWorkRequest)
                    } catch (e: Exception) {
                        AppLogger.log("Exception while scheduling a one-off sync %s", e)
                    }
                }
            })
        }

        fun cancelSync() {
            try {
                // OneTimeWorkRequestBuilder tags each request with the worker's class name, so
                // this cancels every queued or running SyncSettingsWorker job, whichever enqueue
                // method created it. Exceptions are ignored.
                WorkManager.getInstance().cancelAllWorkByTag(SyncSettingsWorker::class.java.name)
            } catch (e: Exception) {
            }
        }

        /**
         * Parks the lock state and reason for the next sync from any path, then queues a run with
         * ignore_response set. That run sends the report and saves the reply without applying it.
         */
        fun enqueue(reasonToLock: Int, reason: String?) {
            try {
                AppLogger.log("Scheduling a One Time SyncSettings Worker with Reason")
                //Set the Lock status for server
                val sharedPreferences = SecurePreferences
                sharedPreferences.putValue(KEY_LOCK_STATE, reasonToLock)
                sharedPreferences.putValue(KEY_REASON, reason)
                sharedPreferences.putValue(KEY_REASON_FOR_OFFLINE, reason)

                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val data = Data.Builder()
                        .putBoolean("ignore_response", true)
                        .build()

                val syncSettingsWorkRequest = OneTimeWorkRequestBuilder<SyncSettingsWorker>()
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build()

                WorkManager.getInstance()
                        .enqueueUniqueWork(WORKER_TAG + System.currentTimeMillis(),
                                ExistingWorkPolicy.KEEP, syncSettingsWorkRequest)
            } catch (e: Exception) {
                AppLogger.log("Exception while scheduling a one-off sync %s", e)
            }
        }
    }
}
