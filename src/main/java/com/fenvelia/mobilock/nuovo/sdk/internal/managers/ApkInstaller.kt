/*
 * Installs and uninstalls APK files through a single InstallStrategy interface, and the factory
 * picks the implementation by platform version. On Lollipop or later, the session strategy streams
 * the file into a PackageInstaller session and commits it. The outcome of an install or an
 * uninstall reaches NuovoPackageUpdateReceiver later, through a broadcast PendingIntent. On older
 * versions, the intent strategy passes the file path to DeviceUtils.installApk and does nothing
 * for prompts or uninstalls. The session strategy also keeps an intent strategy, which
 * promptInstall uses after it reports the prompted state.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.component.NuovoPackageUpdateReceiver
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.StreamUtils
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

class ApkInstaller {

    // ------------------- INTERFACE -------------------
    interface InstallStrategy {
        @Throws(SecurityException::class, IOException::class)
        fun install(download: NuovoDownload?, path: String?)
        fun promptInstall(download: NuovoDownload?, path: String?)
        @Throws(SecurityException::class, IOException::class)
        fun uninstall(packageName: String?)
    }

    // ------------------- FACTORY -------------------
    companion object {
        /**
         * The context argument is not read. Each strategy takes its context from Nuovo.INSTANCE
         * when it is constructed.
         */
        fun create(context: Context?): InstallStrategy =
            if (SdkVersions.isLollipopOrLater()) SessionInstallStrategy() else IntentInstallStrategy()
    }

    // ------------------- STRATEGIES -------------------

    private class IntentInstallStrategy : InstallStrategy {
        val context: Context = Nuovo.INSTANCE.context()

        override fun install(download: NuovoDownload?, path: String?) {
            // The path must be non-null. A null path throws NullPointerException here, before any
            // install starts.
            DeviceUtils.installApk(context, path!!)
        }

        override fun promptInstall(download: NuovoDownload?, path: String?) {
            // no-op
        }

        override fun uninstall(packageName: String?) {
            // no-op
        }
    }

    private class SessionInstallStrategy : InstallStrategy {
        /**
         * This is nullable and mutable so that uninstall can fetch the context again if it is
         * missing.
         */
        private var context: Context? = Nuovo.INSTANCE.context()
        var fallbackInstaller = IntentInstallStrategy()

        override fun install(download: NuovoDownload?, path: String?) {
            // A null download returns silently, without opening a session.
            download ?: return

            AppLogger.i("LollipopApkInstall installPackage Lollipop %s ", true)
            val packageInstaller = context!!.packageManager.packageInstaller

            var session: PackageInstaller.Session? = null
            var `in`: FileInputStream? = null
            var out: OutputStream? = null

            try {
                // A positive sessionId on the download reuses that existing session. Zero or a
                // negative value creates a new session from createSessionParams.
                val sessionId = if (download.sessionId > 0) download.sessionId else packageInstaller.createSession(createSessionParams(download))

                session = packageInstaller.openSession(sessionId)

                val file = File(path)
                `in` = FileInputStream(file)
                // The written entry is named after the package, starts at offset 0, and declares
                // the file length in bytes as its size.
                out = session!!.openWrite(download.packageName!!, 0, file.length())

                StreamUtils.copy(`in`, out)
                // fsync flushes the written bytes to storage before the write stream is closed.
                session.fsync(out)
                out.close()

                download.packageName!!
                // The session is committed before finally closes it. The commit result is not
                // returned here. It arrives later as a broadcast to NuovoPackageUpdateReceiver
                // through the status sender.
                session.commit(createStatusIntentSender())
            } catch (e: IOException) {
                // IOExceptions are logged and rethrown, so the caller still sees the failure.
                // SecurityException is not caught here, and the finally block runs in both cases.
                e.printStackTrace()
                throw e
            } finally {
                // listOfNotNull drops whatever was never opened because an earlier step failed.
                // closeQuietly keeps one failing close from skipping the rest.
                closeQuietly(*listOfNotNull<Closeable>(`in`, out, session).toTypedArray())
            }
        }

        override fun promptInstall(download: NuovoDownload?, path: String?) {
            // The download must be non-null. The prompted state is reported before the install is
            // handed off.
            DownloadStatusReporter.reportDownloadStatus(
                download!!.packageName,
                download.versionName,
                DownloadStatusReporter.DownloadState.PROMPTED_FOR_INSTALL
            )
            // This hands the file to the intent-based installer instead of writing it into a
            // session.
            fallbackInstaller.install(download, path)
        }

        override fun uninstall(packageName: String?) {
            if (context == null) {
                context = Nuovo.INSTANCE.context()
            }
            // A null package name does nothing and sends no status broadcast.
            if (packageName != null) {
                context!!.packageManager.packageInstaller
                    .uninstall(packageName, createStatusIntentSender())
            }
        }

        private fun createSessionParams(download: NuovoDownload): PackageInstaller.SessionParams {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(download.packageName)
            params.setOriginatingUri(Uri.parse(download.downloadUrl))
            // The size comes from the file stored on the download, not from the path passed to
            // install.
            params.setSize(download.downloadedFile.length())
            // When the package being installed is this app's own, it is limited to internal
            // storage.
            if (download.packageName == context?.packageName) {
                params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY)
            }
            return params
        }

        /**
         * Each close is tried in turn, and an IOException is printed rather than thrown. This
         * keeps cleanup from hiding the exception already propagating from install.
         */
        private fun closeQuietly(vararg closeables: Closeable) {
            for (closeable in closeables) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        private fun createStatusIntentSender(): IntentSender {
            val intent = Intent(context, NuovoPackageUpdateReceiver::class.java)
            // Every call uses request code 0 and the same explicit receiver intent, so installs
            // and uninstalls share one broadcast PendingIntent identity. The flags come from
            // DeviceUtils.applyIntentFlags with no base flags.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, DeviceUtils.applyIntentFlags(0)
            )
            return pendingIntent.intentSender
        }
    }
}
