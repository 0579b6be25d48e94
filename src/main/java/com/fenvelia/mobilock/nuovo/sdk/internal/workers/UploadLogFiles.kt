/*
 * The worker reads the log path from input data, takes the encryption key from LogUploader, and
 * zips and encrypts the log into a new file. It then sends that file as one multipart part.
 * Missing input, a missing key, an absent file or an encryption error end the work as success with
 * no retry. An upload failure removes only the encrypted copy, so the next attempt rebuilds it
 * from the untouched original. buildRequest wraps the caller's input data in a one-time request
 * that needs a connected network.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import app.logs.LogCrypto
import app.logs.LogUploader
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Zips and encrypts a log file, uploads it, then deletes both files. A failed upload keeps the
 * original log and asks for a retry; every other path returns success.
 */
class UploadLogFiles(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {

    /**
     * Holds the input path at first and is switched to the encrypted file's path once that file
     * exists.
     */
    private var currentFilePath: String = ""
    override fun doWork(): Result {
        val filePath = inputData.getString(KEY_FILE_PATH) ?: return Result.success()
        currentFilePath = filePath
        val secretKey = LogUploader.get()?.encryptionKey ?: return Result.success()

        val originalFile = File(currentFilePath)
        if (!originalFile.exists()) return Result.success()

        // Any Throwable from zipping or encrypting is logged and ends the work without a retry,
        // leaving the original log in place.
        var encryptedFile = try {
            LogCrypto.zipEncryptedFile(originalFile, secretKey, Nuovo.instance().context())
                    .also { currentFilePath = it.absolutePath }
        } catch (e:Throwable){
            AppLogger.error(e, "exp")
            return Result.success()
        }

        var body= RequestBody.create("multipart/form-data".toMediaTypeOrNull(), encryptedFile)
        // The file is sent under the form field log_file, using the encrypted file's own name.
        val part = MultipartBody.Part.createFormData("log_file", encryptedFile.name, body)


        try {
            val uploadLogsFile = Nuovo.instance().api().uploadLogsFile(12345, part)
            // A failed upload keeps the original log file and retries the work later.
            val response = uploadLogsFile?.execute()
            if (response == null || !response.isSuccessful) {
                encryptedFile.delete()
                return Result.retry()
            }
        } catch (e: Exception) {
            AppLogger.error(e, "exp")
            encryptedFile.delete()
            return Result.retry()
        }
        // The original is removed only here, after a successful response.
        originalFile.delete()
        encryptedFile.delete()
        return Result.success()
    }


    companion object {
        const val KEY_FILE_PATH = "file_path"

        const val LOG_UPLOAD_WORK_TAG: String = "com.fenvelia.mobilock.worker.onetime.LogFileUploadWork"

        /**
         * The caller must put KEY_FILE_PATH in inputData; without it the worker returns success at
         * once and uploads nothing.
         */
        fun buildRequest(inputData: Data): OneTimeWorkRequest {
            return OneTimeWorkRequestBuilder<UploadLogFiles>()
                    .setConstraints(Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setInputData(inputData)
                    .build()
        }

    }
}
