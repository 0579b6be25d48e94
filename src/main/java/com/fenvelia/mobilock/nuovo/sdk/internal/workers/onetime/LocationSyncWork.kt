package com.fenvelia.mobilock.nuovo.sdk.internal.workers.onetime

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.LocationCollectionAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.AbstractWorker

/**
 * Sends the stored, not yet synced locations to the server once a network is connected.
 */
class LocationSyncWork(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {

    override fun doWork(): Result {
        return if (LocationCollectionAlarm.syncLocations()) Result.success() else resultForError(runAttemptCount, -1, null)
    }

    companion object {
        fun createRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(LocationSyncWork::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        }
    }
}
