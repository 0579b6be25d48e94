/*
 * Sends a push registration token to the server from a background worker. createRequest builds a
 * one-time request with a 30-second delay, a connected-network constraint, the caller's tag and
 * input data. The input carries the token under REG_ID and an action name under WORK_NAME_KEY, and
 * the companion getters expose the action names and key. doWork maps the action to FCM or PUSHY
 * and starts an asynchronous token sync through PushRegManager on an I/O scheduler. If the token
 * or the action is missing, it calls clearAndUpdateToken instead.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.push.PushRegManager
import com.fenvelia.mobilock.nuovo.sdk.internal.push.PushRegistrar
import java.util.concurrent.TimeUnit
import retrofit2.Response
import rx.Subscriber
import rx.schedulers.Schedulers

class PushRegistrationWork(
    context: Context,
    workerParams: WorkerParameters
) : AbstractWorker(context, workerParams) {

    val retryLimit: Int
        get() = 0

    val isRetryEnabled: Boolean
        get() = false

    override fun doWork(): Result {
        val token = inputData.getString(REG_ID)
        val taskActionName = inputData.getString(WORK_NAME_KEY)

        val pushRegManager = PushRegManager(Nuovo.instance().context())
        if (null != token && null != taskActionName) {
            // An action that matches neither constant leaves the type null, and the token is still
            // synced with that null type.
            var type: PushRegistrar.PushType? = null
            if (taskActionName == GCM_UPDATE_ACTION) {
                type = PushRegistrar.PushType.FCM
            } else if (taskActionName == PUSHY_UPDATE_ACTION) {
                type = PushRegistrar.PushType.PUSHY
            }
            // The subscription runs asynchronously, so doWork returns success before the sync
            // finishes. A failed sync only reaches TokenUpdateSubscriber.onError and is never
            // retried by WorkManager.
            pushRegManager.syncPushToken(PushRegistrar.PushToken(type, token))
                .subscribeOn(Schedulers.io())
                .subscribe(TokenUpdateSubscriber())
            return Result.success()
        } else {
            // Runs when either the token or the action is missing. The result is success in both
            // branches.
            pushRegManager.clearAndUpdateToken()

            // No Work Case
            return Result.success()
        }
    }

    /**
     * Ignores responses and completion. On error it logs a fixed message without the throwable's
     * details.
     */
    private class TokenUpdateSubscriber : Subscriber<Response<*>>() {
        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
            AppLogger.error("@@Push Failed to updated token")
        }

        override fun onNext(responseBodyResponse: Response<*>) {}
    }

    companion object {
        private const val GCM_UPDATE_ACTION = "com.fenvelia.jobs.GCM_UPDATE"
        private const val PUSHY_UPDATE_ACTION = "com.fenvelia.jobs.PUSHY_UPDATE"
        private const val WORK_NAME_KEY = "WORK_NAME"
        private const val REG_ID = "registration_id"

        fun getGcmAction(): String {
            return GCM_UPDATE_ACTION
        }

        fun getPushyAction(): String {
            return PUSHY_UPDATE_ACTION
        }

        fun getWorkNameKey(): String {
            return WORK_NAME_KEY
        }

        /**
         * Only builds the request and does not enqueue it. The tag passed here is what lets the
         * caller find or cancel the work later.
         */
        fun createRequest(requestTag: String, input: Data): OneTimeWorkRequest {
            var request = OneTimeWorkRequest.Builder(PushRegistrationWork::class.java)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setInputData(input)
                .addTag(requestTag)
            val constraints: Constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            request = request.setConstraints(constraints)
            return request.build()
        }
    }
}
