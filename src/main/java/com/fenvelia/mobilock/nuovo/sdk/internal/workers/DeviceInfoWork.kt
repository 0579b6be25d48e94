/*
 * Uploads a snapshot of device metrics to the server in a one-shot WorkManager job. The upload
 * happens only when DeviceUtils.hasDeviceInfoChanged reports a difference or the caller forces it.
 * schedule first asks for the read-phone-state permission and enqueues the work whether it is
 * granted or denied. When DeviceAuthToken.hasToken() is false, it waits 7 seconds on an IO thread
 * before asking. The force flag travels from schedule to doWork through the work's input Data.
 * After a successful upload, the request's JSON is kept in SecurePreferences under
 * "key_device_info_data".
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.permission.PermissionDeniedResponse
import app.permission.PermissionGrantedResponse
import app.permission.PermissionRequest
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceInfoRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceMetrics
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionHostBase
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionManager
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionRequests
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import java.util.concurrent.TimeUnit

class DeviceInfoWork(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams){

    companion object {
        /**
         * Unique-work name passed to WorkScheduler.enqueueReplaceWork, so every schedule call
         * targets the same named work.
         */
        const val TAG = "com.fenvelia.nuovo.DeviceInfoWork"
        /**
         * Input-data key carrying the force flag from buildRequest to doWork; doWork reads false
         * when the key is absent.
         */
        const val SYNC_FORCEFULLY_KEY = "sync_forcefully"

        /**
         * Builds a request that waits for a connected network. Exponential backoff starting at
         * RETRY_DELAY_MS milliseconds applies only when doWork returns a retry result.
         */
        private fun buildRequest(syncForcefully: Boolean): OneTimeWorkRequest {
            val data = Data.Builder()
                .putBoolean(SYNC_FORCEFULLY_KEY, syncForcefully)
            .build()

            return OneTimeWorkRequest.Builder(DeviceInfoWork::class.java)
                .setConstraints(
                    Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                )
                .setInputData(data)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_DELAY_MS.toLong(),
                    TimeUnit.MILLISECONDS
                )
                .build()
        }

        /**
         * Both branches make the same permission request and enqueue from both handleGranted and
         * handleDenied; they differ only in the 7-second delay when no auth token exists. If
         * PermissionManager.getInstance() returns null, the safe call skips the request and
         * nothing is enqueued.
         */
        fun schedule(syncForcefully: Boolean) {
            if(!DeviceAuthToken.hasToken()) {
                CompletableSchedulers.delayOnIoThread(7, TimeUnit.SECONDS, object: ActionObserver() {
                    override fun runAction() {
                        PermissionManager.getInstance()?.requestPermission(object: PermissionHostBase() {
                            override fun createRequest(): PermissionRequest {
                                return PermissionRequests.readPhoneState()
                            }

                            override fun handleGranted(grantedResponse: PermissionGrantedResponse) {
                                WorkScheduler.enqueueReplaceWork(
                                    TAG,
                                    buildRequest(syncForcefully)
                                )
                            }

                            // A denial still enqueues the work, so the upload runs without the
                            // permission; the error log is the only trace of the denial.
                            override fun handleDenied(deniedResponse: PermissionDeniedResponse) {
                                WorkScheduler.enqueueReplaceWork(
                                    TAG,
                                    buildRequest(syncForcefully)
                                )

                                AppLogger.logger.error("Read phone state permission denied")
                            }
                        })
                    }
                })
            } else {
                PermissionManager.getInstance()?.requestPermission(object: PermissionHostBase() {
                    override fun createRequest(): PermissionRequest {
                        return PermissionRequests.readPhoneState()
                    }

                    override fun handleGranted(grantedResponse: PermissionGrantedResponse) {
                        WorkScheduler.enqueueReplaceWork(
                            TAG,
                            buildRequest(syncForcefully)
                        )
                    }

                    // Same as the delayed branch: the work is queued first, then the denial is
                    // logged.
                    override fun handleDenied(deniedResponse: PermissionDeniedResponse) {
                        WorkScheduler.enqueueReplaceWork(
                            TAG,
                            buildRequest(syncForcefully)
                        )

                        AppLogger.logger.error("Read phone state permission denied")
                    }
                })
            }

        }
    }

    /**
     * Example: forced false and an unchanged payload returns success with no network call, while
     * forced true uploads even an unchanged payload.
     */
    override fun doWork(): Result {
        val syncForcefully = inputData.getBoolean(
            SYNC_FORCEFULLY_KEY,
            false
        )

        // Metrics are collected with the SDK's own context, not the context passed to this worker.
        val metrics = DeviceMetrics.collect(
            Nuovo.INSTANCE.context()
        )

        // Root access is set to false on every snapshot before it is compared and sent.
        metrics.setRootAccessGiven(false)

        val request = DeviceInfoRequest(metrics)
        // Because of the order of the || operands, hasDeviceInfoChanged is evaluated even when the
        // sync is forced.
        if(DeviceUtils.hasDeviceInfoChanged(request) || syncForcefully) {
            try {
                val call = Nuovo.instance().api().updateDeviceInfo(request)
                // execute runs the HTTP call synchronously on the worker's thread; a null call
                // makes !! throw, which the catch below maps with code -1.
                val response = call!!.execute()
                return if (response.isSuccessful) {
                    AppLogger.logger.info("DeviceInfoWork sync success")
                    // The copy is written only after a 2xx reply, so a failed upload leaves the
                    // previously saved copy untouched.
                    SecurePreferences.putValue(
                        "key_device_info_data",
                        DeviceUtils.toJsonString(request)
                    )

                    Result.success()
                } else {
                    // A non-2xx reply passes its HTTP code with no exception, while thrown
                    // exceptions pass -1, so resultForError can tell the two cases apart.
                    resultForError(runAttemptCount, response.code(), null)
                }
            } catch (e: Exception) {
                return resultForError(runAttemptCount, -1, e)
            }
        }

        // Reached only when the payload is unchanged and the sync was not forced.
        AppLogger.logger.info("Not syncing device info as there are no changes in payload and not forcefully")
        return Result.success()
    }

}
