/*
 * Answers a device-properties push by scheduling DevicePropertiesWorker, in both Intent and Bundle
 * form; the context, payload and job type are not read.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DevicePropertiesWorker

class DevicePropertiesCommand : CommandHandler {

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {
        DevicePropertiesWorker.schedule()
    }

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        DevicePropertiesWorker.schedule()

    }
}
