/*
 * Answers the delete-device push by calling DeviceResetHandler.handleDeathOrder, in both Intent
 * and Bundle form; the context, payload and job type are ignored.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.checkin.DeviceResetHandler

class DeleteDeviceCommand : CommandHandler {

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {
        DeviceResetHandler.handleDeathOrder()
    }

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        DeviceResetHandler.handleDeathOrder()
    }
}
