package com.fenvelia.mobilock.nuovo.sdk.internal.workers.onetime

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.checkin.DeviceResetHandler
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.AbstractWorker
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.WorkScheduler

/**
 * Runs the death order (reset of the policies and the app's data) as a background job.
 */
class DeleteAppJobWorker(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {

    override fun doWork(): Result {
        DeviceResetHandler.handleDeathOrder()
        return Result.success()
    }

    companion object {
        fun scheduleOneTimeJob() {
            WorkScheduler.enqueueReplaceWork(
                "com.fenvelia.mobilock.worker.onetime.DeleteAppJobWorker",
                OneTimeWorkRequest.Builder(DeleteAppJobWorker::class.java).build()
            )
        }
    }
}
