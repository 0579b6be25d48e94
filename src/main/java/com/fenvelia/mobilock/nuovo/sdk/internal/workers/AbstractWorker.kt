/*
 * Turns a failed attempt's HTTP code and error into a work Result for subclasses, and holds the
 * backoff delay they use when scheduling.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.checkin.DeviceResetHandler
import java.io.IOException

abstract class AbstractWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    /**
     * Allow 1 retry of the Job
     */
    open fun resultForError(attempt: Int, code: Int, error: Throwable?): Result {
        when (code) {
            401 -> {
                // A 401 runs the reset handler before failing; a 403 just fails.
                DeviceResetHandler.handleDeathOrder()
                return Result.failure()
            }
            403 -> {
                return Result.failure()
            }
            else -> {
                when {
                    // With MIN_ATTEMPTS at 1, attempt 1 or later fails whatever the error type.
                    attempt >= MIN_ATTEMPTS -> {
                        when (error) {
                            is IOException -> {
                                return Result.failure()
                            }
                            else -> {
                                return Result.failure()
                            }
                        }
                    }
                    else -> {
                        return when {
                            // Only attempt 0 with a real status outside 4xx retries: 503 retries,
                            // while -1 or 404 fails.
                            code != -1 && code !in 400..499 -> Result.retry()
                            else -> Result.failure()
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val MIN_ATTEMPTS = 1
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, a 30-minute step.
         */
        val RETRY_DELAY_MS = 30 * 60 * 1000
    }
}
