/*
 * Computes a file's SHA-256 digest as lowercase hex, either directly through digestFile or
 * asynchronously through computeSha256Async, which runs the hash on the RxJava io scheduler and
 * turns any error into a null value; copyStream separately moves bytes from one stream to another.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

import okhttp3.internal.and

import rx.Observable
import rx.schedulers.Schedulers

@Suppress("DEPRECATION")
object FileHasher {

    fun computeSha256Async(file: File?): Observable<String> {
        // The callable runs only on subscription; computeSha256 logs and rethrows, and
        // onErrorReturn maps that error to onHashError's null, so subscribers get a null string
        // rather than an error.
        return Observable.fromCallable { computeSha256(file) }
                .onErrorReturn { onHashError(it) }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Failures are logged and rethrown to the caller.
     */
    private fun computeSha256(file: File?): String {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            return digestFile(digest, file)
        } catch (e: Exception) {
            AppLogger.logException(e, "Exception")
            throw e
        }
    }

    @Throws(IOException::class)
    fun copyStream(from: InputStream, to: OutputStream): Long {
        var transferred = 0L

        // Copies in 8 KiB chunks until read returns -1 and returns the byte total; neither stream
        // is closed here.
        val buffer = ByteArray(8 * 1024)

        var read = from.read(buffer)
        while (-1 != read) {
            to.write(buffer, 0, read)
            transferred += read
            read = from.read(buffer)
        }

        return transferred
    }

    fun digestFile(digest: MessageDigest, file: File?): String {
        val fis = FileInputStream(file)
        val byteArray = ByteArray(1024)

        try {
            var bytesRead = fis.read(byteArray)

            while (bytesRead != -1) {

                digest.update(byteArray, 0, bytesRead)

                bytesRead = fis.read(byteArray)
            }
        } finally {
            fis.close()
        }

        val bytes = digest.digest()

        val sb = StringBuilder()
        for (i in bytes.indices) {
            // Adding 0x100 forces three hex digits so substring(1) keeps two, e.g. 0x0a gives 266,
            // "10a", "0a".
            sb.append(Integer.toString((bytes[i] and 0xff) + 0x100, 16).substring(1))
        }

        return sb.toString()
    }

    private fun onHashError(throwable: Throwable): String? {
        return null
    }

}
