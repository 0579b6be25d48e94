package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.fenvelia.mobilock.nuovo.sdk.Nuovo

/**
 * Enqueues one-time work under a unique name, replacing any pending work of that name.
 */
object WorkScheduler {

    fun enqueueReplaceWork(uniqueName: String, request: OneTimeWorkRequest) {
        WorkManager.getInstance(Nuovo.instance().context())
            .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request)
    }
}
