/*
 * Reports enterprise license activation for this device, identified by its Android ID, in a
 * one-shot WorkManager job. notifyActivation enqueues the job with exponential backoff starting at
 * RETRY_DELAY_MS milliseconds and no constraints, so it can start without a network. In doWork,
 * exceptions reach resultForError with code -1 and non-2xx replies pass their HTTP code.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseActivationRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import java.util.concurrent.TimeUnit

class ELMSyncActivationStatus(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {
    companion object {
        fun notifyActivation() {
            val builder = OneTimeWorkRequest.Builder(ELMSyncActivationStatus::class.java)
            builder.apply {
                // setBackoffCriteria returns the builder, so addTag and setConstraints chain onto
                // the same builder inside apply.
                this.setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_DELAY_MS.toLong(),
                    TimeUnit.MILLISECONDS
                )
                    .addTag("ELMSyncActivationStatus")
                    .setConstraints(
                        Constraints.Builder().build()
                    )
            }

            val request = builder.build()
            WorkManager.getInstance().enqueue(request)
        }
    }
    override fun doWork(): Result {
        try {
            AppLogger.logger.info("NuovoEnterpriseActivationStatusSyncJob called")
            // The device's Android ID goes alongside an activation request built with no
            // arguments.
            val call = Nuovo.instance().api().syncELMActivationStatus(
                DeviceUtils.getAndroidId(),
                NuovoEnterpriseActivationRequest()
            )
            // A null call makes !! throw; the catch below maps it like any other exception, with
            // code -1.
            val response = call!!.execute()
            return if (response.isSuccessful) {
                Result.success()
            } else {
                resultForError(runAttemptCount, response.code(), null)
            }
        } catch (e: Exception) {
            return resultForError(runAttemptCount, -1, e)
        }
    }
}
