/*
 * Reacts to package install, replace and removal broadcasts, plus broadcasts that carry either a
 * wrapped installer intent or a PackageInstaller status. onReceive first sends broadcasts about
 * this app's own package to a properties and provider refresh. Otherwise it launches a wrapped
 * EXTRA_INTENT through the system package installer, falling back to installing the downloaded APK
 * directly, or it retries failed installs, or it forwards added, replaced and removed packages to
 * DevicePolicyController. The last two paths run only while DeviceAuthToken has a token. For added
 * or replaced packages, handlePackageChange runs cleanUpInstalledDownload on an io thread, which
 * reports the matching NuovoDownload as installed and removes its record.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Parcelable
import android.text.TextUtils
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.ApkInstaller
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.AppUpdateManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.DownloadStatusReporter
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DevicePropertiesWorker
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * Receiver which is used to listen for App Installs and updates
 */
class NuovoPackageUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The name comes from the package: URI in the broadcast data; it is empty, not null, when
        // the intent has no data.
        val packageName = getPackageNameFromIntent(intent)

        // If it is for our package then hand it over to the app upgrade flow
        if (TextUtils.equals(packageName, context.packageName)) {
            AppLogger.i("Update received for our own Package, passing to AppUpgrade")
            DevicePropertiesWorker.schedule()
            DevicePolicyController.refreshProviders()
            return
        }

        // Dump intent
        DeviceUtils.dumpIntent(intent)

        if (intent.hasExtra(Intent.EXTRA_INTENT)) {
            val extraIntent = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as Intent
            // Only start the extra intent when it resolves to the package installer,
            // if it resolves to some other app nothing is done.
            var shouldStartInstaller = true
            // Clearing the selector makes resolution use this intent's own action and data.
            // Dropping the URI grant flags means that starting it passes on no read, write,
            // persistable or prefix URI grants.
            extraIntent.selector = null
            extraIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            try {
                // If nothing resolves, resolveActivity gives null and reading packageName throws.
                // The catch below then blocks the launch, and the method returns in the next try
                // without reaching the APK fallback.
                val resolvedActivityInfo = extraIntent.resolveActivity(context.packageManager)
                val pkg = resolvedActivityInfo.packageName
                if (!TextUtils.equals(pkg, "com.android.packageinstaller") &&
                        !TextUtils.equals(pkg, "com.google.android.packageinstaller")) {
                    // Returning here skips both the launch and the direct-APK fallback.
                    return
                }
                // Pinning the component to the resolved installer activity keeps the launch from
                // resolving to a different app later.
                extraIntent.component = resolvedActivityInfo
            } catch (ex: Exception) {
                AppLogger.i("PUPR: Resolving intent exception %s", ex)
                // Don't start an intent which could not be resolved
                shouldStartInstaller = false
            }

            try {
                if (shouldStartInstaller) {
                    extraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(extraIntent)
                }
                // Every path except ActivityNotFoundException returns here, whether or not an
                // activity was started; only that exception reaches the fallback below.
                return
            } catch (anfe: ActivityNotFoundException) {
                AppLogger.e(anfe, "Unable to show package installer activity")
            }

            // The package installer activity could not be shown,
            // start install apk activity directly instead.
            val packageNameExtra = extraIntent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            // In the fallback, the package named in the wrapped intent is looked up among tracked
            // downloads; without a download that has a non-empty file path, nothing is installed.
            val download = NuovoDownload.findByPackage(packageNameExtra)
            val installFilePath = download?.filePath
            if (!TextUtils.isEmpty(installFilePath)) {
                DeviceUtils.installApk(context, installFilePath!!)
            }
        } else if (DeviceAuthToken.hasToken()) {
            val action = intent.action
            // A broadcast with no action is treated as a PackageInstaller status result; it is
            // only read on Lollipop and later, and the method returns either way.
            if (TextUtils.isEmpty(action)) {
                if (SdkVersions.isLollipopOrLater()) {
                    val packageNameExtra = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                    val statusMessageExtra = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    val legacyStatusExtra = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", 0)
                    // Any message other than INSTALL_SUCCEEDED, compared ignoring case, counts as
                    // a failure, and so does a missing message.
                    if (!"INSTALL_SUCCEEDED".equals(statusMessageExtra, ignoreCase = true)) {
                        AppLogger.i("Install failed status , package name - %s , error - %s , legacy status code - %s",
                            packageNameExtra,
                            statusMessageExtra,
                            legacyStatusExtra
                        )
                        val download = NuovoDownload.findByPackage(packageNameExtra)
                        if (download != null) {
                            // Unknown sources are allowed first, and then the user is prompted to
                            // install the tracked download's file again.
                            DevicePolicyController.allowUnknownSources()
                            ApkInstaller.create(Nuovo.INSTANCE.context())?.promptInstall(download, download.filePath)
                        } else {
                            AppLogger.i("Found no download for Nuovo package to try legacy fallback!!")
                        }
                    }
                }
                return
            }
            if (Intent.ACTION_PACKAGE_ADDED == action) {
                // An update also sends ACTION_PACKAGE_REPLACED, so an ADDED broadcast flagged as
                // replacing is skipped and the update is handled once, in the REPLACED branch.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return
                }
                AppLogger.i("onPackageAdded pkg = %s", packageName)
                handlePackageChange(packageName!!)
                DevicePolicyController.onPackageInstalled(packageName)
            } else if (Intent.ACTION_PACKAGE_REMOVED == action) {
                if (TextUtils.isEmpty(packageName)) {
                    return
                }
                AppLogger.i("onPackageRemoved pkg = %s", packageName)
                DevicePolicyController.onPackageRemoved(packageName)
            } else if (Intent.ACTION_PACKAGE_REPLACED == action) {
                if (TextUtils.isEmpty(packageName)) {
                    return
                }
                AppLogger.i("onPackageReplaced pkg = %s", packageName)
                handlePackageChange(packageName!!)
                DevicePolicyController.onPackageInstalled(packageName)
            }
        }
    }

    /**
     * Receives the cleanup result. onNext logs the same message for true and false, and onError
     * stays empty because onErrorReturn already turns a failure into false.
     */
    private class SyncStatusSubscriber : Subscriber<Boolean>() {
        override fun onCompleted() {}
        override fun onError(e: Throwable) {}
        override fun onNext(result: Boolean) {
            AppLogger.i("syncStatusToServerAndDeleteDownloadRecord onError calling checkPendingInstallUpdates")
        }
    }

    private fun handlePackageChange(pkg: String) {
        // The cleanup runs on an io thread; a thrown error is logged and replaced by false, so the
        // subscriber gets onNext either way.
        Observable.fromCallable { cleanUpInstalledDownload(pkg) }
            .onErrorReturn { error -> logError(error) }
            .subscribeOn(Schedulers.io())
            .subscribe(SyncStatusSubscriber())
    }

    /**
     * Helper methods related to PackageUpdateReceiver
     */
    companion object PackageUpdateHelper {
        /**
         * Creates an IntentFilter which listens for application install, update and removal events
         */
        fun createFilter(): IntentFilter {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_PACKAGE_ADDED)
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
            filter.addDataScheme("package")
            return filter
        }

        /**
         * For example, data of package:com.example.app yields com.example.app.
         */
        fun getPackageNameFromIntent(intent: Intent): String? {
            val data = intent.data
            return data?.schemeSpecificPart ?: ""
        }

        /**
         * Always returns true; a package with no tracked download does nothing.
         */
        private fun cleanUpInstalledDownload(pkg: String): Boolean {
            val download = NuovoDownload.findByPackage(pkg)
            if (download != null) {
                AppLogger.i("UPG: Deleting Post Upgrade %d", download.id)
                // Report the download as installed
                DownloadStatusReporter.reportDownloadStatus(download.packageName,
                    download.versionName,
                    DownloadStatusReporter.DownloadState.DOWNLOAD_INSTALLED
                )
                // The record removal is subscribed to without waiting, and its result, success or
                // error, is ignored.
                AppUpdateManager.removePackageDownloadAsync(download.packageName!!).subscribe(
                    object : Subscriber<Boolean>() {
                        override fun onCompleted() {}
                        override fun onError(error: Throwable) {}
                        override fun onNext(success: Boolean) {}
                    })

                // Runs only when a tracked download was found for the package.
                DevicePolicyController.applyUnknownSourcesPolicy()
            }
            return true
        }

        private fun logError(error: Throwable): Boolean {
            AppLogger.e(error, "Unable to clean up installed download")
            return false
        }
    }
}
