package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.logs.LogUploader

/**
 * Queues the log files for upload. No-op when get() returns null.
 */
class UploadLogsCommand : CommandHandler {

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {

        //Queue the log files for upload
        LogUploader.get()?.requestUpload(false)
    }

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        //Queue the log files for upload
        LogUploader.get()?.requestUpload(false)
    }
}
