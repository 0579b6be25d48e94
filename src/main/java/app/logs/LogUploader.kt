/*
 * Serves as the file log tree, supplying its level, a build and device header as tag, and an AES
 * key kept in SecurePreferences. archiveFiles either decrypts the given files into one timestamped
 * zip on an Rx I/O thread through LogCrypto, or queues one WorkManager upload per file. The single
 * instance is created lazily by get().
 */
package app.logs

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogLevel
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.FileLogTree
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.UploadLogFiles
import java.io.File
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * File log tree that either zips the log files or queues them for upload.
 * The AES key is kept in secure preferences and the IV in the default shared preferences.
 */
class LogUploader private constructor(private val context: Context) : FileLogTree(
    context
) {
    /**
     * The archive job emits no useful value, so onNext and onCompleted do nothing and only
     * failures are logged.
     */
    class UploadSubscriber : Subscriber<Void>() {
        override fun onNext(aVoid: Void?) {
        }

        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
            Log.e("LogUploader", "Archiving log files failed", e)
        }
    }

    override val formatter: LogLevel
        get() = LogLevel.INFO

    /**
     * Builds a header with the package, version name and code, Android ID, device model, and OS
     * release and SDK level. When package info cannot be read, the version falls back to "XX" and
     * 0.
     */
    override val tag: String
        get() {
            val packageName = context.packageName

            var packageInfo: PackageInfo? = null
            try {
                packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            val buildName = if (packageInfo != null) packageInfo.versionName else "XX"
            val buildCode = if (packageInfo != null) packageInfo.versionCode else 0

            val osVersionCode = Build.VERSION.SDK_INT
            val osVersionName = Build.VERSION.RELEASE
            val hardwareModel = Build.MODEL
            val androidDeviceId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            return String.format(
                "\n Package: %s\nBuild: %s (%d)\nAndroid ID: %s\nHardware Model: %s\nOS Version: %s %s\n\n",
                packageName,
                buildName,
                buildCode,
                androidDeviceId,
                hardwareModel,
                osVersionName,
                osVersionCode
            )
        }

    /**
     * The first read generates a 256-bit key and stores its encoded bytes. Later reads rebuild the
     * key from those bytes, so logs written in one session can be decrypted in another.
     */
    override val encryptionKey: SecretKey
        get() {
            val secureSecret = SecurePreferences.logSecret
            var secretKey: SecretKey
            if (secureSecret == null) {
                secretKey = LogCrypto.generateAesKey()
                SecurePreferences.logSecret = secretKey.encoded
            } else {
                secretKey = SecretKeySpec(secureSecret, "AES")
            }
            return secretKey
        }

    /**
     * With zipAndEncrypt set, the archive is built asynchronously in the NU-LOGS folder, and
     * errors reach only UploadSubscriber's log. Otherwise each file path is passed to
     * UploadLogFiles under file_path.
     */
    override fun archiveFiles(files: Array<File>, zipAndEncrypt: Boolean) {
        if (zipAndEncrypt) {
            buildUploadObservable(files, encryptionKey)
                .subscribeOn(Schedulers.io())
                .subscribe(UploadSubscriber())
        } else {
            // Enqueue one-time upload work for each file
            for (file in files) {
                val inputData = Data.Builder()
                    .putString("file_path", file.path)
                    .build()

                // APPEND queues each file's work after the already pending uploads
                WorkManager.getInstance().enqueueUniqueWork(
                    UploadLogFiles.LOG_UPLOAD_WORK_TAG, ExistingWorkPolicy.APPEND,
                    UploadLogFiles.buildRequest(inputData)
                )
            }
        }
    }

    private fun buildUploadObservable(files: Array<File>, secret: SecretKey): Observable<Void?> {
        // fromCallable defers the zip until subscription, and any exception thrown inside reaches
        // onError.
        return Observable.fromCallable<Void?> {
            zipAndEncryptFiles(
                files,
                secret,
                this
            )
        }
    }

    companion object {
        private var instance: LogUploader? = null

        /**
         * Creates the instance on the first call, using the SDK entry point's context, and returns
         * that same instance afterwards.
         */
        fun get(): LogUploader? {
            if (instance == null) {
                instance = LogUploader(Nuovo.instance().context())
            }
            return instance
        }

        /**
         * Wraps the checked exceptions of zipEncryptedFiles in RuntimeException so they can leave
         * the callable, and returns null as the required Void value.
         */
        private fun zipAndEncryptFiles(
            files: Array<File>,
            secret: SecretKey,
            uploader: LogUploader
        ): Void? {
            try {
                LogCrypto.zipEncryptedFiles(files, "NU-LOGS", secret, uploader.context)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
            return null
        }
    }
}
