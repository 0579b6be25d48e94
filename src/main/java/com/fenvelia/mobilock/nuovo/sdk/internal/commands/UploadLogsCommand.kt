package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.logs.LogUploader

/**
 * Only disables the file log tree; nothing is uploaded here. No-op when get() returns
 * null.
 */
class UploadLogsCommand : CommandHandler {

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {

        //Disable the file log tree
        LogUploader.get()?.setEnabled(false)
    }

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        //Disable the file log tree
        LogUploader.get()?.setEnabled(false)
    }
}
