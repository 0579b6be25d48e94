/*
 * Reacts to the system DownloadManager's completion broadcast for downloads the SDK recorded as
 * NuovoDownload entries. It looks up the record and queries the download's status row. On success
 * it reports the download and marks it processed; on failure it reports that and deletes both the
 * system download and the record. Broadcasts for ids with no matching record are only logged. The
 * two fields are filled at the start of onReceive and read by handleDownloadStatus and
 * removeDownload, so those helpers rely on onReceive having set them first.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.AppUpdateManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.DownloadStatusReporter
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload

class DownloadCompleteReceiver : BroadcastReceiver() {
    private var downloadManager: DownloadManager? = null
    private var download: NuovoDownload? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // The manager is taken from the SDK instance's context rather than from the context passed
        // in.
        downloadManager = Nuovo.instance().context().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        Nuovo.instance().context()
        val action = intent!!.action!!
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
            // A missing extra yields 0, which the next check treats as no download.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            if (downloadId > 0) {
                download = NuovoDownload.findByDownloadId(downloadId)

                if (download != null) {
                    AppLogger.d("NuovoDownload ID: %s", download!!.uniqueId)
                    AppLogger.d("NuovoDownload File: %s", download!!.filePath)

                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    var cursor: Cursor? = null

                    // The query is filtered to this single id, so only the first row is read.
                    cursor = downloadManager!!.query(query)

                    if (cursor != null) {
                        try {
                            cursor.moveToFirst()

                            val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            // The status is acted on before the URI is read. An exception anywhere
                            // in this block, even after a successful status, leads to
                            // removeDownload in the catch below.
                            handleDownloadStatus(downloadId, cursor.getInt(statusColumn))

                            // Local URI of the downloaded file
                            val filePathColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                            // A null column value becomes an empty Uri; the path is only logged.
                            val filePath = Uri.parse(cursor.getString(filePathColumn) ?: "")
                            AppLogger.d("File path %s", filePath)
                        } catch (e: Exception) {
                            AppLogger.e(e, "Exception e")
                            // On any exception the download is dropped from DownloadManager and
                            // its stored record is deleted.
                            removeDownload(downloadId)
                        }
                    }
                    cursor?.close()
                } else {
                    AppLogger.i("Received download complete for a unrelated download $downloadId")
                }
            }
        }
    }

    /**
     * Maps the DownloadManager status code to an action; codes outside the five listed match no
     * branch and nothing is done.
     */
    private fun handleDownloadStatus(downloadId: Long, downloadStatus: Int) {
        when (downloadStatus) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                DownloadStatusReporter.reportDownloadStatus(download!!.packageName, download!!.versionName, DownloadStatusReporter.DownloadState.DOWNLOAD_COMPLETED)
                // On success the record is kept and handed to AppUpdateManager, whereas the
                // failure branch below deletes it.
                AppUpdateManager.markDownloadProcessed(download!!)
            }
            DownloadManager.STATUS_FAILED -> {
                DownloadStatusReporter.reportDownloadStatus(download!!.packageName, download!!.versionName, DownloadStatusReporter.DownloadState.DOWNLOAD_FAILED)
                removeDownload(downloadId)
            }
            DownloadManager.STATUS_PAUSED -> AppLogger.d("Status  paused")
            DownloadManager.STATUS_PENDING -> AppLogger.d("Status  pending")
            DownloadManager.STATUS_RUNNING -> AppLogger.d("Status running")
        }
    }

    /**
     * DownloadManager.remove also deletes any downloaded file, partial or complete. Both calls use
     * the fields set in onReceive.
     */
    private fun removeDownload(downloadId: Long) {
        downloadManager!!.remove(downloadId)
        NuovoDownload.delete(download)
    }
}
