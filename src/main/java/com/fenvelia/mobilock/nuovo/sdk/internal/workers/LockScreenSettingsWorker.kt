/*
 * Fetches lock screen settings from the server in a background worker and stores the response body
 * text through SyncSettings. A caller uses enqueue, which waits 15 seconds on an I/O thread and
 * then hands WorkManager a one-time request that needs a connected network and carries TAG. doWork
 * runs the blocking call. A successful response becomes Result.success, while an HTTP error or an
 * exception goes to resultForError with the attempt count, using -1 as the code for exceptions.
 * cancelWork cancels every request carrying TAG.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.ActionObserver
import app.core.CompletableSchedulers
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import retrofit2.Response

class LockScreenSettingsWorker(context: Context, workerParams: WorkerParameters) :
    AbstractWorker(context, workerParams) {

    /**
     * Runs after the 15-second delay set up in enqueue. Any exception while building or enqueuing
     * the request is only logged, so a failure here leaves no sync pending and callers get no
     * signal.
     */
    private class EnqueueSyncAction : ActionObserver() {

        override fun runAction() {
            try {
                val networkConstraint = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val oneOffWorkRequest =
                    OneTimeWorkRequest.Builder(LockScreenSettingsWorker::class.java)
                        .setConstraints(networkConstraint)
                        .addTag(TAG)
                        .build()

                // Appending the current time makes every unique work name different, so KEEP never
                // finds an existing entry and each call adds a new request. Cancellation still
                // reaches all of them through the shared TAG added above.
                val tag = TAG + System.currentTimeMillis()
                WorkManager.getInstance()
                    .enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, oneOffWorkRequest)
            } catch (e: Exception) {
                AppLogger.info("Exception while scheduling a one-off sync %s", e)
            }
        }
    }

    override fun doWork(): Result {
        AppLogger.info("Fetching Lock screen settings to Server")

        val api = Nuovo.instance().api()
        val call = api.syncLockScreenSettings()
        var result: Result
        try {
            val response: Response<ResponseBody> = call!!.execute()
            if (response.isSuccessful) {
                // The body is read fully into a string. A null body on a successful response
                // throws here, and the catch turns it into an error result with code -1.
                val settings = response.body()!!.string()
                SyncSettings.setLockScreenSettings(settings)
                result = Result.success()
            } else {
                AppLogger.info("Error in LSS %s", response.code())
                result = resultForError(runAttemptCount, response.code(), null)
            }
        } catch (e: Exception) {
            AppLogger.info("Exception in LSS %s", e)
            result = resultForError(runAttemptCount, -1, e)
        }

        return result
    }

    companion object {
        const val TAG = "LockScreenSettingsWorker"

        fun enqueue() {
            //Schedule a sync in the future
            CompletableSchedulers.delayOnIoThread(
                15, TimeUnit.SECONDS,
                EnqueueSyncAction()
            )
        }

        /**
         * Any exception from WorkManager is swallowed, so callers cannot tell whether cancellation
         * happened.
         */
        fun cancelWork() {
            try {
                WorkManager.getInstance().cancelAllWorkByTag(TAG)
            } catch (e: Exception) {
            }

        }
    }
}
