/*
 * Runs the silent install or update of a finished download through nested RxJava chains: it checks
 * that app updates are allowed, looks up the downloaded file through DownloadHelper, compares the
 * file's SHA-256 with the expected checksum, and then installs or updates through
 * DevicePolicyController depending on whether the package is already present. The blocking lookups
 * run on Schedulers.io. A failed step drops the download record through AppUpdateManager, and a
 * checksum mismatch also starts a retry. uninstallPackage uses the same existence check to remove
 * an installed package.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.content.Context
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.FileHasher
import java.io.File
import rx.Observable
import rx.schedulers.Schedulers

object PackageInstaller2 {

    private val context: Context = Nuovo.instance().context()

    fun installDownload(download: NuovoDownload) {
        // Each step subscribes inside the previous step's callback, so the steps run strictly one
        // after another and later steps run on whatever thread the previous one emitted on.
        observeAutoInstallEnabled().subscribe { autoInstallEnabled ->
            if (!autoInstallEnabled!!) {
                AppLogger.w("Auto install not enabled")
                return@subscribe
            }

            // The download's uniqueId is used as the DownloadManager id. An empty path covers both
            // a missing download and a failed lookup, because nullOnError turns errors into null.
            getDownloadedFilePathAsync(download.uniqueId).subscribe { downloadedFilePath ->
                if (TextUtils.isEmpty(downloadedFilePath)) {
                    AppLogger.w("Downloaded file path not found %s", download.packageName)
                    AppUpdateManager.deleteDownloadRecord(download)
                    return@subscribe
                }

                // Now generate the hash of the downloaded file and compare it
                // with the expected checksum
                val downloadedFile = File(downloadedFilePath)
                FileHasher.computeSha256Async(downloadedFile)?.subscribe { hash ->
                    var isSameHash = false

                    // An empty checksum leaves isSameHash false, so a download without a checksum
                    // goes down the mismatch path and is removed and retried.
                    if (!TextUtils.isEmpty(download.checksum)) {
                        isSameHash = download.checksum.equals(hash)
                    }

                    if (!isSameHash) {
                        AppLogger.w(
                            "hash match failed for  %s generated hash : %s apk hash : %s",
                            download.packageName,
                            hash,
                            download.checksum
                        )

                        // After the package's download is removed, the download is queued again;
                        // the removal result passed on is not looked at.
                        AppUpdateManager.removePackageDownloadAsync(download.packageName!!)?.subscribe {
                            cleanupDownload(download, it)
                        }

                        return@subscribe
                    }

                    AppLogger.w("Hash Compare: %s  for %s", "Hash EQUAL", download.packageName)

                    // Check if the package is installed, if so
                    // initiate the update
                    // Else initiate the install
                    checkPackageExists(download.packageName).subscribe { doUpdate ->
                        if (doUpdate) {
                            observeSilentUpdate(download, downloadedFilePath)
                        } else {
                            observeSilentInstall(download, downloadedFilePath)
                        }
                    }
                }
            }

        }
    }

    private fun cleanupDownload(download: NuovoDownload, removed: Boolean?) {
        AppUpdateManager.retryDownload(download)
    }

    /**
     * Lets observeAutoInstallEnabled treat an error while reading the policy as auto install being
     * disabled.
     */
    private fun falseOnError(uninstallError: Throwable): Boolean {
        return false
    }

    /**
     * Uninstalls the package in the background, optionally removing the download
     * associated with it as well.
     *
     * @param packageName        The package to be uninstalled
     * @param removeAssociatedId If the corresponding downloadid has to be removed as well
     */
    fun uninstallPackage(packageName: String?, removeAssociatedId: Boolean) {

        // 1. Remove associated downloadid if needed
        if (removeAssociatedId) {
            // The download removal and the uninstall below are started independently, with no
            // ordering between them.
            AppUpdateManager.removePackageDownloadAsync(packageName!!)!!.subscribe(::onDeleted)
        }

        // 2. Uninstall the package if it is installed
        checkPackageExists(packageName).subscribe { exists -> uninstallIfInstalled(packageName, exists) }
    }

    /**
     * Errors from the async install call become false through onUpdateError, which also removes
     * the download, and that false then reaches onUpdateResult as a failure.
     */
    private fun observeSilentUpdate(item: NuovoDownload, downloadedFilePath: String?) {
        DevicePolicyController.installPackageAsync(item, downloadedFilePath)
            ?.onErrorReturn { onUpdateError(item, it) }
            ?.subscribe { success ->
                onUpdateResult(item, success)
            }
    }

    private fun onDeleted(deleted: Boolean) {
        // Nothing to do once the download has been removed
    }

    private fun onUpdateError(item: NuovoDownload, removeException: Throwable): Boolean {
        AppLogger.w("Update failed for package %s", item.packageName)
        AppUpdateManager.removePackageDownloadAsync(item.packageName!!)?.subscribe(::onDeleted)
        return false
    }

    private fun onInstallError(item: NuovoDownload, throwable: Throwable): Boolean {
        AppLogger.w("Install failed for package %s", item.packageName)
        AppUpdateManager.removePackageDownloadAsync(item.packageName!!)?.subscribe(::onDeleted)
        return false
    }

    private fun onUpdateResult(item: NuovoDownload, success: Boolean?) {
        if (success == true) {
            AppLogger.w("Update successful for package %s", item.packageName)
        } else {
            AppLogger.w("Update failed for package %s", item.packageName)
            AppUpdateManager.removePackageDownloadAsync(item.packageName!!)?.subscribe(::onDeleted)
        }
    }

    private fun onInstallResult(item: NuovoDownload, success: Boolean?) {
        if (success == true) {
            AppLogger.w("Install successful for package %s", item.packageName)
        } else {
            AppLogger.w("Install failed for package %s", item.packageName)
            AppUpdateManager.removePackageDownloadAsync(item.packageName!!)?.subscribe(::onDeleted)
        }
    }

    fun uninstallIfInstalled(
        packageName: String?,
        packageExists: Boolean
    ) {
        // The SDK's own package is never uninstalled, and nothing is removed unless the policy
        // allows application updates.
        if (packageExists && !DeviceUtils.isOwnPackage(packageName)) {
            if (!DevicePolicyController.canUpdateApplications()!!) {
                return
            }

            // Uninstall errors are only logged, so the caller gets no signal of failure.
            try {
                DevicePolicyController.uninstallPackage(packageName!!)
            } catch (e: Exception) {
                AppLogger.e(e, "Exception while Uninstalling application")
            }
        }
    }

    private fun getDownloadedFilePath(downloadId: Long): String? {
        return DownloadHelper.getDownloadedFilePath(downloadId)
    }

    /**
     * Same error and result handling as observeSilentUpdate, but through the install call and the
     * install log messages.
     */
    private fun observeSilentInstall(item: NuovoDownload, downloadFilePath: String?) {
        DevicePolicyController.installPackage(item, downloadFilePath)
            ?.onErrorReturn { onInstallError(item, it) }
            ?.subscribe {
                onInstallResult(item, it)
            }
    }

    /**
     * Check if the specified package is already holding space on the filesystem, if so
     * it indicates that we are going to update the package else a fresh install.
     *
     * @param packageName The package name to check for existence of the app on the
     * filesystem
     */
    fun checkPackageExists(packageName: String?): Observable<Boolean> {
        // The instance is passed in only so that isPackageInstalled can read its context.
        return Observable.fromCallable { isPackageInstalled(this, packageName) }
            .subscribeOn(Schedulers.io())
    }

    fun observeAutoInstallEnabled(): Observable<Boolean?> {
        return Observable.fromCallable(::isAutoInstallEnabled)
            .onErrorReturn(::falseOnError)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Errors become a null path, which installDownload treats the same as a missing file.
     */
    fun getDownloadedFilePathAsync(downloadId: Long): Observable<String?> {
        return Observable.fromCallable { getDownloadedFilePath(downloadId) }
            .onErrorReturn(::nullOnError)
            .subscribeOn(Schedulers.io())
    }

    private fun nullOnError(installException: Throwable): String? {
        return null
    }

    private fun isPackageInstalled(packageInstaller: PackageInstaller2, packageName: String?): Boolean {
        return DeviceUtils.isPackageInstalled(packageInstaller.context, packageName!!)
    }

    private fun isAutoInstallEnabled(): Boolean? {
        return DevicePolicyController.canUpdateApplications()
    }
}
