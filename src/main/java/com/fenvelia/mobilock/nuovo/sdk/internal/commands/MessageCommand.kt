/*
 * Turns a pushed JSON message into a stored Message. Both the Bundle and Intent paths pull out the
 * job ID and the "message" extra and pass them to storeMessage. storeMessage parses the extra with
 * Gson into a MessageNode, builds a Message of type PUSH_MESSAGE, inserts it through the message
 * DAO and hands it to EnrollmentUi.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import com.fenvelia.mobilock.nuovo.sdk.internal.models.MessageNode

class MessageCommand : CommandHandler {

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {

        // This parsing runs outside storeMessage's try, so a non-numeric job_id throws to the
        // caller.
        val jobId = data.getString("job_id", "0").toInt()

        storeMessage(data.getString("message"), jobId)
    }

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {

        //Get the Job ID
        val jobId = data.getIntExtra("job_id", 0)

        //Get the Message
        val msgJson = data.getStringExtra("message")

        storeMessage(msgJson, jobId)

    }


    private fun storeMessage(msgJson: String?, jobId: Int) {

        try {
            val msgNode = Gson().fromJson(msgJson, MessageNode::class.java)
            AppLogger.logger.info("Received New Message")
            var message = Message.Builder()
                .setMsgNode(msgNode)
                .createMessage()

            // A job ID of 0 means none was sent, so the builder's jobId is kept; for example, a
            // message push without job_id stays unlinked.
            if (jobId != 0) {
                message.jobId = jobId.toLong()
            }
            message.type = Message.Type.PUSH_MESSAGE

            val database = Nuovo.instance().database()
            // If database() returns null, the insert is skipped, but the message is still sent to
            // the UI.
            database?.messageDao()?.insertMessage(message)
            EnrollmentUi.dispatchMessage(message)
        } catch (ex: Exception) {
            // Any parse or storage failure is logged at info level and swallowed, so
            // CommandDispatcher still goes on to acknowledge the job.
            AppLogger.logger.info("Exception while parsing Message %s", ex)
        }
    }
}
