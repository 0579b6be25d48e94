/*
 * Fetches device properties from the server in a one-shot WorkManager job that waits for a
 * connected network. A non-null response body is stored through DeviceProperties.save, and a
 * successful reply with an empty body still counts as success. Every job carries TAG, so
 * cancelPending removes all queued or running instances at once. A 401 reply triggers that
 * cancellation before the error goes to resultForError. Other failures also go to resultForError,
 * with -1 as the code for exceptions.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties

class DevicePropertiesWorker(context: Context, workerParams: WorkerParameters) : AbstractWorker(
    context, workerParams){

    companion object {
        const val TAG = "DevicePropertiesWorker"

        /**
         * Schedule a One Time Background Work to fetch the device properties
         * when a network connection is available
         */
        fun schedule() {
            try {
                AppLogger.logger.info("Scheduling a One Time DevicePropertiesWorker")
                val request = OneTimeWorkRequest.Builder(DevicePropertiesWorker::class.java)
                    .addTag(TAG)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()

                // The no-argument WorkManager.getInstance() throws if WorkManager is not yet
                // initialised; the catch logs that instead of passing it to the caller.
                WorkManager.getInstance().enqueue(request)
            } catch (e: java.lang.Exception) {
                AppLogger.logger
                    .info("Exception while scheduling a One Time DevicePropertiesWorker %s", e)
            }
        }

        /**
         * cancels any pending work tagged with [TAG]
         */
        fun cancelPending() {
            try {
                // Cancellation failures are ignored, so callers such as doWork's 401 branch never
                // see an exception from here.
                WorkManager.getInstance().cancelAllWorkByTag(TAG)
            } catch (e: Exception) {

            }
        }
    }
    /**
     * @return Result.success() if the work completed successfully.
     * Result.failure() if the work permanently failed.
     * Result.retry() if there was a transient failure and this worker should be retried with back off.
     */
    override fun doWork(): Result {
        AppLogger.logger.info("$TAG executed")
        val request = Nuovo.instance().api().getDeviceProperties()
        return try {
            val response = request!!.execute()
            if(response.isSuccessful) {
                val parsedResponse = response.body()
                AppLogger.logger.info("$TAG api call success")

                // A 2xx reply may carry no body; that case is only logged, and existing saved
                // properties are left as they are.
                if (parsedResponse != null) {
                    AppLogger.logger.info("$TAG found device properties")
                    DeviceProperties.save(parsedResponse)
                } else {
                    AppLogger.logger.info("$TAG not found device properties")
                }

                Result.success()
            } else {
                AppLogger.logger.info("$TAG failed with code - %s", response.code())
                val code = response.code()
                // cancelAllWorkByTag also covers this running instance, since it carries the same
                // TAG.
                if(code == 401) {
                    cancelPending()
                }
                resultForError(runAttemptCount, response.code(), null)
            }
        } catch (e: Exception) {
            AppLogger.logger.error(e, "$TAG failed with exception")
            return resultForError(runAttemptCount, -1, e)
        }
    }

}
