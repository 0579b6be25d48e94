/*
 * Turns files into URIs other apps can open, and marks intents so their receivers may read and
 * write those URIs.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import java.io.File

/**
 * Helper to build [Uri]s for files and to grant access to them through intents.
 */
object FileUriHelper {

    fun toShareableUri(file: File): Uri {
        // Nougat and later get a content URI from FileProvider under the SDK's authority, while
        // older versions get a plain file URI.
        return if (SdkVersions.isNougatOrLater()) {
            FileProvider.getUriForFile(
                Nuovo.INSTANCE.context(),
                "com.fenvelia.mobilock.nuovo.sdk.FileProvider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }

    fun addReadWriteFlags(intent: Intent): Intent {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }

    /**
     * Must stay equal to the authority literal in toShareableUri.
     */
    val fileProviderAuthority: String
        get() = "com.fenvelia.mobilock.nuovo.sdk.FileProvider"
}
