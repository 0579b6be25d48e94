package com.fenvelia.mobilock.nuovo.sdk.internal.push

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tells the server that a push job has been handled, so it leaves the pending list.
 */
class PushAckSender private constructor() {

    companion object {
        private val sender = PushAckSender()

        fun instance(): PushAckSender = sender
    }

    fun acknowledge(jobId: Long) {
        try {
            Nuovo.instance().api().sendPushAcknowledge(jobId, mapOf("job_id" to jobId))
                .enqueue(object : Callback<SyncSettings> {
                    override fun onResponse(call: Call<SyncSettings>, response: Response<SyncSettings>) {
                        AppLogger.i("Push job %s acknowledged, status %s", jobId, response.code())
                    }

                    override fun onFailure(call: Call<SyncSettings>, t: Throwable) {
                        AppLogger.w(t, "Push job %s not acknowledged", jobId)
                    }
                })
        } catch (e: Exception) {
            AppLogger.e(e, "Exception while acknowledging push job %s", jobId)
        }
    }
}
