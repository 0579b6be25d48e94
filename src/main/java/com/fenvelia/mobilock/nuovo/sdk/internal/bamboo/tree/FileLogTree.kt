package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree

import android.content.Context
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogDestination
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogLevel
import java.io.File
import javax.crypto.SecretKey

/**
 * Tree that writes lines at or above [formatter] into the encrypted log files of [LogFileWriter].
 * Subclasses give the key, the file header ([tag]) and what is done with the archived files.
 */
abstract class FileLogTree(private val context: Context) : BaseTree() {

    open val formatter: LogLevel
        get() = LogLevel.INFO

    abstract val encryptionKey: SecretKey

    abstract fun archiveFiles(files: Array<File>, zipAndEncrypt: Boolean)

    /** The writer reaches this tree through its listener. */
    private val listener = object : EncryptedLogTree {
        override fun archiveFiles(files: Array<File>, force: Boolean) = this@FileLogTree.archiveFiles(files, force)

        override fun getEncryptionKey(): SecretKey = this@FileLogTree.encryptionKey

        // The writer puts this text at the top of each new file.
        override fun getPath(): String? = tag
    }

    private val writer: LogFileWriter? by lazy { LogFileWriter.getOrCreate(context, listener) }

    /**
     * Hands the collected log files to [archiveFiles]: true zips them, decrypted, into the app's
     * external files (extract), false queues them for upload.
     */
    fun requestUpload(encryptFile: Boolean) {
        writer?.requestUpload(encryptFile)
    }

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?, plantType: LogDestination) {
        if (formatter.value > priority || message == null) {
            return
        }
        writer?.log("${LogLevel.fromValue(priority)} $message\n")
    }
}
