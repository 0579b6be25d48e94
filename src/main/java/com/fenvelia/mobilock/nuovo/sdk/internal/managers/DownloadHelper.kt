/*
 * Wraps the platform DownloadManager: queues file downloads into a named folder under the app's
 * external files directory, and reads back the state of queued downloads. enqueueDownload builds
 * the target folder and file, queues the request and returns the id and destination URI as an
 * EnqueueResult. queryDownloads turns each matching cursor row into a DownloadStatus, and the
 * single-id checks (isSuccessful, isRunning, isFailed, getDownloadedFilePath and the others) each
 * run a fresh query and look only at the first row. The context and DownloadManager are fetched
 * once from Nuovo when the object is first used, so Nuovo must already hold a context by then.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.io.File
import java.util.ArrayList

object DownloadHelper {

    /**
     * Names the DownloadManager cursor columns that DownloadStatus reads; each one is looked up by
     * name, so column order in the cursor does not matter.
     */
    private interface DownloadColumns {
        companion object {
            // Column names of the DownloadManager database
            const val idColumn: String = "_id"
            const val totalSizeColumn: String = "total_size"
            const val bytesSoFarColumn: String = "bytes_so_far"
            const val localUriColumn: String = "local_uri"
            const val statusColumn: String = "status"
            const val reasonColumn: String = "reason"
        }
    }

    /**
     * Snapshot of one DownloadManager row, copied out of the cursor at construction so it stays
     * usable after the cursor is closed; the setters change only this copy, never the download
     * itself.
     */
    class DownloadStatus(cursor: Cursor) {
        private var downloadId: Long = 0
        private var totalBytes: Long = 0
        private var bytesDownloaded: Long // The number of bytes downloaded so far
        private var status: Int // The status of the download
        private var localUri // The file where the data is saved
                : Uri? = null
        private var reason: Int = 0 // Error code if the download failed

        val progress: Int
            get() {
                // Only compute a percentage once both sizes are known, avoiding a division by zero
                if (bytesDownloaded > 0 && totalBytes > 0) {
                    // Truncates toward zero, for example 512 of 2048 bytes gives 25, and 1 of 3
                    // bytes gives 33.
                    return (bytesDownloaded * 100.0 / totalBytes).toInt()
                }
                return 0
            }

        init {
            downloadId =
                getColumnIndexOf(cursor, DownloadColumns.idColumn).let { cursor.getLong(it) }
            totalBytes = cursor.getLong(getColumnIndexOf(cursor, DownloadColumns.totalSizeColumn))
            bytesDownloaded =
                cursor.getLong(getColumnIndexOf(cursor, DownloadColumns.bytesSoFarColumn))
            status = cursor.getInt(getColumnIndexOf(cursor, DownloadColumns.statusColumn))
            // A download with no file written yet has a null local_uri, which leaves localUri null
            // rather than parsing an empty value.
            cursor.getString(getColumnIndexOf(cursor, DownloadColumns.localUriColumn)).let {
                localUri = if (it != null) Uri.parse(it) else null
            }
            // This logs before reason is read below, so the logged reason is always its initial 0.
            AppLogger.d("Download status %s ", toString())
            // The reason column is read in its own try block, so a failure here only logs a
            // warning and keeps reason at 0, while the earlier columns have no such guard.
            try {
                reason = cursor.getInt(getColumnIndexOf(cursor, DownloadColumns.reasonColumn))
            } catch (e: Exception) {
                AppLogger.w("Exception in DownloadStatus :: %s", e.message)
            }
        }

        fun getLocalUri(): Uri? {
            return localUri
        }

        fun getBytesDownloaded(): Long {
            return bytesDownloaded
        }

        fun setBytesDownloaded(value: Long) {
            bytesDownloaded = value
        }

        fun getDownloadId(): Long {
            return downloadId
        }

        fun setDownloadId(value: Long) {
            downloadId = value
        }

        fun getTotalBytes(): Long {
            return totalBytes
        }

        fun setTotalBytes(value: Long) {
            totalBytes = value
        }

        fun getFileUri(): Uri? {
            return localUri
        }

        fun getReason(): Int {
            return reason
        }

        fun getStatus(): Int {
            return status
        }

        fun getBytesSoFar(): Long {
            return bytesDownloaded
        }

        fun getTotalSizeBytes(): Long {
            return totalBytes
        }

        fun getStatusCode(): Int {
            return status
        }

        fun getReasonCode(): Int {
            return reason
        }

        fun isSuccessful(): Boolean {
            return DownloadManager.STATUS_SUCCESSFUL == status
        }

        fun isFailed(): Boolean {
            return DownloadManager.STATUS_FAILED == status
        }

        fun isRunning(): Boolean {
            return DownloadManager.STATUS_RUNNING == status
        }

        fun isPending(): Boolean {
            return DownloadManager.STATUS_PENDING == status
        }

        /**
         * Complement of progress, for example a progress of 25 gives 75; an unknown size gives a
         * progress of 0 and so 100.
         */
        fun getRemainingPercent(): Long {
            return (100 - progress).toLong()
        }

        fun setLocalUri(value: Uri?) {
            localUri = value
        }

        fun setStatus(value: Int) {
            status = value
        }

        val downloadIdValue: Long
            get() = downloadId

        fun setReason(value: Int) {
            reason = value
        }

        /**
         * Returns the index of the given column in the cursor, or -1 if it does not exist.
         *
         * @param column the column name
         * @return the index of the column
         */
        private fun getColumnIndexOf(cursor: Cursor, column: String): Int {
            return cursor.getColumnIndex(
                column
            )
        }

        /**
         * Only reports missing when a URI is recorded, so a download with no local URI yet counts
         * as not missing.
         */
        fun isLocalFileMissing(): Boolean {
            if (localUri != null) {
                val path = localUri!!.path
                if (!File(path).exists()) {
                    return true
                }
            }
            return false
        }

        override fun toString(): String {
            return "DownloadStatus(downloadId=$downloadId, totalBytes=$totalBytes, bytesDownloaded=$bytesDownloaded, status=$status, localUri=$localUri, reason=$reason)"
        }
    }

    private val context: Context? = Nuovo.INSTANCE.context()
    private val downloadManager =
        Nuovo.INSTANCE.context().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

    fun enqueueDownload(url: String, directoryName: String): EnqueueResult? {
        // An empty URL queues nothing and returns null, the same result as a failed enqueue.
        if (TextUtils.isEmpty(url)) return null

        val outputDirectory = getOrCreateDirectory(directoryName)

        // With no content disposition and no MIME type, the name comes from the URL alone, for
        // example a URL path ending in app.apk gives app.apk.
        val fileName = URLUtil.guessFileName(url, null, null)

        // Check if the file exists already
        val oldFile =
            File(outputDirectory, fileName)
        // If the file exists, remove it
        try {
            // Removes any earlier copy at the same path before the new request is queued; an error
            // during removal is only logged and queuing goes on.
            if (oldFile.exists()) {
                oldFile.delete()
            }
        } catch (exception: Exception) {
            AppLogger.e(exception, "ioexp")
        }

        val file = File(outputDirectory, fileName)

        val request = createRequest(url)
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_HIDDEN or DownloadManager.Request.VISIBILITY_VISIBLE
        )

        val uri = Uri.fromFile(file)
        request.setDestinationUri(uri)
        // The destination is an explicit file URI inside the app's external files directory, so
        // the downloaded file ends up at the path built above.
        request.setVisibleInDownloadsUi(false)

        // The id returned here is what queryDownloads, removeDownloads and the single-id checks
        // take later.
        try {
            // Enqueue the request and return the download ID
            val downloadId = downloadManager!!.enqueue(request)
            return EnqueueResult(downloadId, uri)

        } catch (s: SecurityException) {
            AppLogger.e(s, "SecurityException thrown by Download Manager")
            context!!.getExternalFilesDir(null)
        } catch (e: Exception) {
            AppLogger.e(e, "exp throws by Download Manager")
        }
        return null
    }

    /**
     * Only builds the File object and creates nothing on disk; getOrCreateDirectory does the
     * creation.
     */
    fun getExternalFilesDirectory(dirName: String): File {
        val file =
            context!!.getExternalFilesDir(null)
        return File(file, dirName)
    }

    /**
     * Returns the named folder, creating it if absent; the result of mkdirs is not checked, so the
     * returned directory may still not exist.
     */
    fun getOrCreateDirectory(dirName: String): File {
        val directory = getExternalFilesDirectory(dirName)
        if (directory.exists()) {
            if (directory.isDirectory) {
                return directory
            } else {
                // A file already takes the name, so a prefixed directory is used instead
                val fallbackDirectory = getExternalFilesDirectory("xyzgffa_$dirName")
                fallbackDirectory.mkdirs()
                return fallbackDirectory
            }
        } else {
            directory.mkdirs()
            return directory
        }
    }

    fun createRequest(url: String): DownloadManager.Request {
        val uri = Uri.parse(url)
        return createRequestForUri(uri)
    }

    fun createRequestForUri(uri: Uri): DownloadManager.Request {
        return DownloadManager.Request(uri)
    }

    /**
     * Expects at least one id, since the first one is logged before the query runs. Returns one
     * DownloadStatus per matching row, an empty list when nothing matches or the manager is
     * unavailable, and whatever rows were read before any error.
     */
    fun queryDownloads(vararg downloadIds: Long): MutableList<DownloadStatus> {
        AppLogger.d("@@ In Progress:Track Pr %s", downloadIds[0])
        val ret: MutableList<DownloadStatus> = ArrayList<DownloadStatus>()

        val query = DownloadManager.Query()
        query.setFilterById(*downloadIds)

        var cursor: Cursor? = null
        try {
            cursor = downloadManager?.query(query)
            while (cursor != null && cursor.moveToNext()) {
                ret.add(DownloadStatus(cursor))
            }
        } catch (t: Throwable) {
            AppLogger.e(t, "Error querying download manager")
        } finally {
            // Closing in finally releases the cursor on both the normal and the error path;
            // DownloadStatus has already copied every value it needs.
            cursor?.close()
        }
        return ret
    }

    /**
     * Returns the count the manager reports as removed, or -1 when the manager is null or the call
     * throws.
     */
    fun removeDownloads(vararg downloadIds: Long): Int {
        return try {
            val removed = downloadManager?.remove(*downloadIds)
            removed ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    fun isSuccessful(downloadId: Long): Boolean {
        val output = queryDownloads(downloadId)
        // An unknown id gives an empty list and so false here, just as it does in the other
        // single-id checks below.
        return output.isNotEmpty() && output[0].isSuccessful()
    }

    fun isCompletedOrRunning(downloadId: Long): Boolean {
        val output: MutableList<DownloadStatus> = queryDownloads(downloadId)
        return output.isNotEmpty() && (output[0].isSuccessful() || output[0].isRunning())
    }

    fun isRunning(trackedId: Long): Boolean {
        val output = queryDownloads(trackedId)
        return output.isNotEmpty() && output[0].isRunning()
    }

    /**
     * Looks only at the reason code and not at the status, so it is true for any row whose reason
     * equals ERROR_INSUFFICIENT_SPACE.
     */
    fun isInsufficientSpace(trackedId: Long): Boolean {
        val output = queryDownloads(trackedId)
        return output.isNotEmpty() && output[0].getReasonCode() == DownloadManager.ERROR_INSUFFICIENT_SPACE
    }

    fun isFailed(downloadId: Long): Boolean {
        val output = queryDownloads(downloadId)
        return output.isNotEmpty() && output[0].isFailed()
    }

    /**
     * Returns the path of the first row that has a local URI, or null when the query finds nothing
     * or no row has a URI yet.
     */
    fun getDownloadedFilePath(downloadId: Long): String? {
        val items: MutableList<DownloadStatus> = queryDownloads(downloadId)

        // select first from list who has valid path
        val pathList: MutableList<Uri?> = items.map { it.getLocalUri() }.toMutableList()

        return pathList.firstOrNull { it.isNonNull() }?.path
    }

    private fun Uri?.isNonNull() = this != null

    /**
     * The no-argument constructor leaves downloadId at 0 and uri null; the setters are private, so
     * values can only be given through the two-argument constructor.
     */
    class EnqueueResult() {
        var downloadId: Long = 0L
            private set
        var uri: Uri? = null
            private set

        constructor(downloadId: Long, uri: Uri) : this() {
            this.downloadId = downloadId
            this.uri = uri
        }
    }
}
