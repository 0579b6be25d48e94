/*
 * Answers the dispatcher's "nuovo.awake" job, in both Intent and Bundle form, by calling
 * schedulePing, which works through PingManager. Neither the context, the payload nor the job type
 * is read. Because schedulePing catches exceptions, a ping failure never stops the dispatcher from
 * acknowledging the job.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager

class PingCommand : CommandHandler {

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        schedulePing()
    }

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {
       schedulePing()
    }

    /**
     * Cancels the pending ping, then pings. An exception from either call is logged and not rethrown.
     */
    private fun schedulePing() {
        try {
            PingManager.cancelPing()
            PingManager.ping(true, false)
        } catch (ex: Exception) {
            AppLogger.logger.info("Exception while scheudling Ping Job %s", ex)
        }
    }
}
