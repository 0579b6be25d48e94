/*
 * Routes push payloads, as a Bundle or an Intent, to a CommandHandler chosen by their "job_type"
 * string, then acknowledges the job ID through PushAckSender. Handlers are registered once, in a
 * singleton created on first access. A payload with an empty job type or no usable job ID is
 * dropped, except "nuovo.message", which still runs its handler but is never acknowledged.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.push.PushAckSender

internal class CommandDispatcher private constructor() {


    companion object {
        val instance: CommandDispatcher
            get() = InstanceHolder.instance
    }

    /**
     * The holder is initialised on the first read of instance, so the dispatcher and its handlers
     * are built lazily and only once.
     */
    private object InstanceHolder {
        internal val instance = CommandDispatcher()
    }

    private val handlers = HashMap<String, CommandHandler>()


    /**
     * Init blocks and property initializers run in the order written, so handlers must stay
     * declared above this block or it would still be null here.
     */
    init {
        registerHandlers()
    }

    /**
     * The context is read once, when the singleton is built, and the same value is passed to every
     * handler afterwards.
     */
    private val context = Nuovo.instance().context()

    private fun registerHandlers() {

      handlers["nuovo.settings_changed"] = SettingsCommand()
      handlers["nuovo.message"] = MessageCommand()
      handlers["nuovo.awake"] = PingCommand()
      handlers["nuovo.upload_logs"] =  UploadLogsCommand()
      handlers["nuovo.delete_device"] =  DeleteDeviceCommand()
      handlers["nuovo.device_properties_changed"] =  DevicePropertiesCommand()


    }

    fun dispatch(data: Bundle) {

        // Logs each extra with its value and runtime class; keys whose value is null are skipped.
        data.keySet().forEach { key ->
            data.get(key)?.apply {
                AppLogger.logger.debug(String.format("%s %s (%s)", key, toString(), javaClass.name))
            }
        }

        //Get the Job Type string that was passed
        val jobType = data.getString("job_type")

        // For Bundles, job_id must be present as a non-null string. For example, a "nuovo.message"
        // push without job_id is shown but not acknowledged.
        if (TextUtils.isEmpty(jobType) || !data.containsKey("job_id") || data.getString("job_id") == null) {
            if (jobType == "nuovo.message") {
                handlers[jobType]!!.handleBundle(context, data, jobType)
            }
            return
        }

        //Get the Job ID coming from the push
        val jobId = data.getString("job_id", "0").toLong()

        //Process the Push Data

        handlers[jobType]?.handleBundle(context, data, jobType)

        //Acknowledge the job
        PushAckSender.instance().acknowledge(jobId)
    }

    fun dispatch(data: Intent) {

        AppLogger.logger.debug("Pushy intent data", data.toString())

        val jobType = data.getStringExtra("job_type")

        // For Intents, job_id is read as an int, and 0 is treated as missing.
        if (TextUtils.isEmpty(jobType) || !data.hasExtra("job_id") || data.getIntExtra("job_id", 0) == 0) {
            if (jobType == "nuovo.message") {
                handlers[jobType]!!.handleIntent(context, data, jobType)
            }
            return
        }

        //Get the Job ID coming from the push
        val jobId = data.getIntExtra("job_id", 0).toLong()

        //Get the ack sender
        val ackSender = PushAckSender.instance()

        //Process the Push Data

        handlers[jobType]?.handleIntent(context, data, jobType)

        //Acknowledge the job
        ackSender.acknowledge(jobId)
    }
}
