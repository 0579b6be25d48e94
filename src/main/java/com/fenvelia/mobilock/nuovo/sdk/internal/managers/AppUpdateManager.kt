/*
 * Turns a list of app update models into downloads, installs and removals on the device.
 * refreshUpdates first deletes download records for packages missing from the list.
 * processUpdateList then uninstalls entries marked deleted and sends the rest through
 * processUpdate, which compares the incoming version code with the installed one. For installs and
 * upgrades, isApkDownloadPending either keeps a valid existing record or deletes it so that a
 * fresh DownloadHelper download and NuovoDownload record are created. Retries build a new record
 * with the attempt count raised by one, and download work and stale cleanup are queued on the
 * shared single-thread scheduler.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.webkit.URLUtil
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoAppUpdateModel
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Scheduler
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * Downloads and installs app updates.
 */
object AppUpdateManager {

    /**
     * Captured once when the object is first initialised; it gives the external files directory in
     * hasDownloadedFile and the package manager in compareVersionName.
     */
    private val context: Context = Nuovo.INSTANCE.context()

    val UPDATE_DIRECTORY = "app_updates"

    /**
     * The first download saves attempt 1, so retryDownload allows two restarts: attempt 1 goes to
     * 2, attempt 2 goes to 3, and attempt 3 stops.
     */
    val MAX_DOWNLOAD_ATTEMPTS = 3

    var scheduler: Scheduler = Schedulers.io()

    /**
     * The init block runs after the property initializer, so the io() default is replaced at once
     * by a scheduler over a one-thread pool, and tasks subscribed on it run one after another in
     * the order queued.
     */
    init {
        val executor: ExecutorService = Executors.newFixedThreadPool(1)
        scheduler = Schedulers.from(executor)
    }

    /**
     * INSTALL means the package is not installed; the others compare the incoming versionCode with
     * the installed one.
     */
    enum class VersionComparison {
        INSTALL,
        UPGRADE,
        DOWNGRADE,
        EQUAL
    }

    /**
     * Receives the result of isApkDownloadPending: true means no usable download exists, so a new
     * one is started, while false keeps the existing record and installs it only if it is already
     * marked processed.
     */
    private class PendingDownloadSubscriber(
        private val model: NuovoAppUpdateModel,
        private val manager: AppUpdateManager
    ) : Subscriber<Boolean>() {

        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
        }

        override fun onNext(b: Boolean?) {
            AppLogger.i("Download pending ? %s for %s", b, model.packageName)
            if (b == true) {
                manager.startDownload(model)
            } else {
                val download = NuovoDownload.findByPackage(model.packageName)
                if (download != null && download.isProcessed) {
                    PackageInstaller2.installDownload(download)
                }
            }
        }
    }

    /**
     * Receives the insufficient-space check made 10 seconds after a new download was enqueued; it
     * only logs when the check returns true.
     */
    private class LowStorageSubscriber : Subscriber<Boolean>() {

        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
        }

        override fun onNext(b: Boolean?) {
            if (b == true) {
                AppLogger.i("Failed to download due to insufficient space of storage")
            }
        }
    }

    /**
     * Receives the same insufficient-space check for downloads re-enqueued by restartDownload, and
     * only logs when it returns true.
     */
    private class LowMemorySubscriber : Subscriber<Boolean>() {

        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
        }

        override fun onNext(b: Boolean?) {
            if (b == true) {
                AppLogger.i("Failed to downloads due to low memory")
            }
        }
    }

    /**
     * The pending check runs on scheduler, so the subscriber's onNext, and any startDownload it
     * calls, run on that thread.
     */
    fun checkAndStartDownload(data: NuovoAppUpdateModel) {
        val observable = checkPendingDownload(data)
        observable?.subscribe(PendingDownloadSubscriber(data, this))
    }

    fun startDownload(data: NuovoAppUpdateModel) {
        AppLogger.i("Staring download manager %s", data.packageName)
        // The enqueue runs when subscribed on scheduler, and its download id is held for 10
        // seconds before DownloadHelper is asked whether that download lacks space.
        Observable.fromCallable { downloadFileFromPackage(data) }
            .delay(10L, TimeUnit.SECONDS)
            .map { result -> checkStorageSpaceAvailable(result) }
            .subscribeOn(scheduler)
            .subscribe(LowStorageSubscriber())
    }

    /**
     * A null list does nothing; deleted entries are uninstalled unless DeviceUtils.isOwnPackage
     * matches, and every other entry goes through the version check.
     */
    fun processUpdateList(updates: List<NuovoAppUpdateModel>?) {
        if (updates != null) {
            for (model in updates) {
                if (model.isDeleted) {
                    if (!DeviceUtils.isOwnPackage(model.packageName)) {
                        PackageInstaller2.uninstallIfInstalled(model.packageName, true)
                    }
                } else {
                    processUpdate(model)
                }
            }
        }
    }

    /**
     * The lock only covers building and subscribing; the cleanup and processUpdateList run later
     * on scheduler, so overlapping calls queue whole passes that run one after another on its
     * single thread.
     */
    @Synchronized
    fun refreshUpdates(updates: List<NuovoAppUpdateModel>?) {
        if (updates != null) {
            buildDeleteStaleObservable(updates)
                ?.unsubscribeOn(Schedulers.io())
                ?.subscribeOn(scheduler)
                ?.subscribe(object : Subscriber<Any>() {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                    }

                    // deleteStaleDownloads emits exactly one value, so processUpdateList runs once
                    // per refresh, and only after stale records are gone.
                    override fun onNext(any: Any?) {
                        processUpdateList(updates)
                    }
                })
        }
    }

    fun buildDeleteStaleObservable(updateList: List<NuovoAppUpdateModel>?): Observable<Any>? =
        Observable.fromCallable { deleteStaleDownloads(updateList) }

    /**
     * Every package named in the list is kept, and every other app-store download record is
     * removed with its file. For example, with a list {a, b} and records for a and c, only c is
     * deleted; the returned false serves only as the emitted signal.
     */
    private fun deleteStaleDownloads(updateList: List<NuovoAppUpdateModel>?): Any {
        val keepList = ArrayList<String?>()
        if (updateList != null && updateList.isNotEmpty()) {
            for (model in updateList) {
                keepList.add(model.packageName)
            }
        }
        val staleDownloads = NuovoDownload.getAllAppStoreExcluding(keepList)
        if (!staleDownloads.isNullOrEmpty()) {
            for (download in staleDownloads) {
                deleteDownloadRecord(download)
            }
        }
        return false
    }

    fun getVersionComparison(data: NuovoAppUpdateModel): Observable<VersionComparison> {
        // A null packageName throws here, before any observable is built.
        val packageName: String = data.packageName!!
        val versionCode: Int = data.versionCode
        return compareVersion(packageName, versionCode)
    }

    fun retryDownload(download: NuovoDownload) {
        // For example, attempt 2 is below 3 and is restarted as attempt 3, while attempt 3 is
        // ignored.
        if (download.downloadAttempt < MAX_DOWNLOAD_ATTEMPTS) {
            restartDownload(download)
        }
    }

    /**
     * The started status is reported before enqueueing, so it is sent even when the enqueue fails;
     * in that case null is returned and no record is saved, otherwise a record with attempt 1 is
     * saved and its id returned.
     */
    private fun downloadFileFromPackage(model: NuovoAppUpdateModel): Long? {
        DownloadStatusReporter.reportDownloadStatus(
            model.packageName,
            model.versionName,
            DownloadStatusReporter.DownloadState.DOWNLOAD_STARTED
        )

        val downloadUrl: String = model.url!!

        val result: DownloadHelper.EnqueueResult =
            DownloadHelper.enqueueDownload(downloadUrl, UPDATE_DIRECTORY) ?: return null

        val nuovoDownload: NuovoDownload =
            NuovoDownload.Builder()
                .setDownloadId(result.downloadId)
                .setDownloadChecksum(model.checksum)
                .setDownloadType(1)
                .setDownloadPath(result.uri?.path)
                .setDownloadUrl(model.url)
                .setPackageName(model.packageName)
                .setVersionName(model.versionName)
                .setVersionCode(model.versionCode)
                .setDownloadLabel(model.label)
                .setDownloadIconUrl(model.iconUrl)
                .setDownloadUpdateAt(model.updatedAt)
                .setDownloadDownloadAttempt(1)
                .build()
        NuovoDownload.save(nuovoDownload)
        return result.downloadId
    }

    /**
     * The comparison runs on Schedulers.io(). EQUAL means the installed version already matches,
     * so any leftover download record and file are removed instead of downloading again.
     */
    fun processUpdate(data: NuovoAppUpdateModel) {
        getVersionComparison(data).subscribe(object : Subscriber<VersionComparison>() {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
            }

            override fun onNext(comparison: VersionComparison) {
                when (comparison) {
                    VersionComparison.INSTALL, VersionComparison.UPGRADE -> {
                        checkAndStartDownload(data)
                    }

                    VersionComparison.EQUAL -> {
                        removeDownloadForPackage(data.packageName!!)
                    }
                    VersionComparison.DOWNGRADE -> {
                        AppLogger.i("Not taking any action on downgrade.")
                    }
                }
            }
        })
    }

    /**
     * The started status is reported at once on the caller's thread, while the re-enqueue waits
     * its turn on scheduler.
     */
    fun restartDownload(data: NuovoDownload) {
        AppLogger.d(">> startDownload AfterDeleteRecord---->" + data.packageName)
        DownloadStatusReporter.reportDownloadStatus(
            data.packageName,
            data.versionName,
            DownloadStatusReporter.DownloadState.DOWNLOAD_STARTED
        )

        Observable.fromCallable { createRetryRecord(data) }
            .delay(10L, TimeUnit.SECONDS)
            .map { downloadId -> onDownloadFinished(downloadId) }
            .subscribeOn(scheduler)
            .subscribe(LowMemorySubscriber())
    }

    /**
     * Copies the stored record's fields into a new record with the new download id and path and
     * the attempt count plus one; a failed enqueue returns null without saving.
     */
    private fun createRetryRecord(download: NuovoDownload): Long? {
        val downloadUrl: String = download.downloadUrl!!

        val result: DownloadHelper.EnqueueResult =
            DownloadHelper.enqueueDownload(downloadUrl, UPDATE_DIRECTORY) ?: return null

        val retryDownload: NuovoDownload =
            NuovoDownload.Builder()
                .setDownloadId(result.downloadId)
                .setDownloadChecksum(download.checksum)
                .setDownloadType(1)
                .setDownloadPath(result.uri!!.path)
                .setDownloadUrl(download.downloadUrl)
                .setPackageName(download.packageName)
                .setVersionName(download.versionName)
                .setVersionCode(download.versionCode)
                .setDownloadLabel(download.labelName)
                .setDownloadIconUrl(download.iconUrl)
                .setDownloadUpdateAt(download.updatedAt)
                .setDownloadDownloadAttempt(download.downloadAttempt + 1)
                .build()

        NuovoDownload.save(retryDownload)
        return result.downloadId
    }

    private fun checkStorageSpaceAvailable(id: Long?): Boolean =
        DownloadHelper.isInsufficientSpace(id!!)

    /**
     * This is the same space check as checkStorageSpaceAvailable, used on the retry path.
     */
    private fun onDownloadFinished(id: Long?): Boolean =
        DownloadHelper.isInsufficientSpace(id!!)

    /**
     * The flag is only set on this object, because this method calls no save before installing.
     */
    fun markDownloadProcessed(download: NuovoDownload) {
        download.isProcessed = true
        PackageInstaller2.installDownload(download)
    }

    fun checkPendingDownload(data: NuovoAppUpdateModel): Observable<Boolean>? =
        Observable.fromCallable { isApkDownloadPending(data) }
            .subscribeOn(scheduler)

    /**
     * Returns true when the caller must start a new download, and false when the existing record
     * is still good.
     */
    private fun isApkDownloadPending(data: NuovoAppUpdateModel): Boolean {
        val download = NuovoDownload.findByPackage(data.packageName)
        if (download == null) {
            AppLogger.i("Could not find pending download for %s", data.packageName)
            return true
        }

        val downloadedFileName = download.downloadUrl

        // All four tests must pass to keep the record. For example, model versionCode 12 with
        // record 12 and model updatedAt 5 gives 5000, which must not exceed the record's
        // updatedAt; the download must not have failed, and its file must exist or still be
        // running.
        if (data.versionCode == download.versionCode
            && data.updatedAt * 1000 <= download.updatedAt
            && !DownloadHelper.isFailed(download.uniqueId)
            && (hasDownloadedFile(downloadedFileName!!, UPDATE_DIRECTORY)
                    || DownloadHelper.isRunning(download.uniqueId))) {
            // A finished download that has not yet been marked is flagged as processed and saved;
            // save errors are ignored and false is still returned.
            if (DownloadHelper.isSuccessful(download.uniqueId) && !download.isProcessed) {
                try {
                    download.isProcessed = true
                    NuovoDownload.save(download)
                } catch (e: Exception) {
                }
            }
            return false
        }

        // Otherwise the record is outdated or broken. It is cancelled in DownloadHelper if it has
        // a positive id and then deleted; unlike deleteDownloadRecord, this path leaves any local
        // file in place.
        AppLogger.i("UPG: Deleting as Timestamp changed id %d", download.id)

        val uniqueId = download.uniqueId
        if (uniqueId > 0) {
            DownloadHelper.removeDownloads(uniqueId)
        }

        NuovoDownload.delete(download)
        return true
    }

    /**
     * This runs on Schedulers.io(), not on the single-thread scheduler.
     */
    fun removePackageDownloadAsync(targetPackage: String): Observable<Boolean> =
        Observable.fromCallable { removePackageDownload(targetPackage) }
            .subscribeOn(Schedulers.io())

    private fun removePackageDownload(packageName: String): Boolean =
        removeDownloadForPackage(packageName)

    /**
     * Looks for <external files dir>/<directory>/<name guessed from the URL>, so a URL ending in
     * app.apk is checked as app.apk; an empty URL or any exception gives false.
     */
    fun hasDownloadedFile(url: String, directory: String): Boolean {
        return try {
            if (TextUtils.isEmpty(url)) {
                false
            } else {
                val file = File(context.getExternalFilesDir(null), directory)
                val fileName = URLUtil.guessFileName(url, null, null)
                File(file, fileName).exists()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns true only when a record existed and was deleted.
     */
    fun removeDownloadForPackage(targetPackage: String): Boolean {
        val download = NuovoDownload.findByPackage(targetPackage)
        if (download != null) {
            deleteDownloadRecord(download)
            return true
        }
        return false
    }

    /**
     * File deletion errors are logged and swallowed so that the DownloadHelper entry and the
     * stored record are still removed, in that order.
     */
    fun deleteDownloadRecord(download: NuovoDownload?) {
        try {
            val file = download?.downloadedFile
            if (file?.exists() == true) {
                file.delete()
            }
        } catch (e: Exception) {
            AppLogger.e(e, "file_delete_exp")
        }

        val uniqueId = download?.uniqueId
        if (uniqueId!! > 0) {
            DownloadHelper.removeDownloads(uniqueId)
        }

        NuovoDownload.delete(download)
        AppLogger.i("UPG: deleteDownloadRecord id %d", download?.id ?: -1L)
    }

    fun compareVersion(packageName: String, versionCode: Int): Observable<VersionComparison> =
        Observable.fromCallable { compareVersionName(packageName, versionCode) }
            .subscribeOn(Schedulers.io())

    /**
     * INSTALL stays the result when the package manager reports the package missing. With 10
     * installed, an incoming 12 gives UPGRADE, 10 gives EQUAL and 9 gives DOWNGRADE.
     */
    private fun compareVersionName(packageName: String, versionCode: Int): VersionComparison {
        var comparison = VersionComparison.INSTALL
        try {
            val existingVersionCode = context.packageManager.getPackageInfo(packageName, 0).versionCode
            comparison = when {
                versionCode > existingVersionCode -> VersionComparison.UPGRADE
                versionCode < existingVersionCode -> VersionComparison.DOWNGRADE
                else -> VersionComparison.EQUAL
            }
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.i("nameNotFoundExp for package : %s", packageName)
        }
        return comparison
    }
}
