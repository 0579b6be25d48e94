package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.content.Intent
import android.net.Uri
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * App update from the settings sync (SyncSettingsManager -> AppUpdateManager -> DownloadHelper)
 * to the package-added callback (NuovoPackageUpdateReceiver -> DownloadStatusReporter).
 */
@RunWith(AppTestRunner::class)
class AppUpdateManagerTest : WithDeviceManagementServer() {

    @Test
    fun updateFromSettingsIsDownloadedAndItsRecordEndsAsInstalled() {
        TestDevice.ready()
        DeviceAuthToken.setToken("checked-in")
        server.settings["app_updates"] = listOf(mapOf(
            "package" to PACKAGE, "version_code" to 3, "version_name" to "1.2", "updated_at" to 1,
            "url" to server.baseUrl + "apps/store.apk", "checksum" to "0f0f"
        ))

        SyncSettingsWorker.enqueue()
        TestDevice.waitFor("download record") { NuovoDownload.findByPackage(PACKAGE) != null }
        assertEquals(3, NuovoDownload.findByPackage(PACKAGE)!!.versionCode)
        TestDevice.waitFor("download_started reported") { reported("download_started") }

        // The system installs the package
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$PACKAGE")))

        TestDevice.waitFor("installed reported") { reported("installed") }
        TestDevice.waitFor("record removed") { NuovoDownload.findByPackage(PACKAGE) == null }
    }

    private fun reported(status: String) = server.received(DeviceManagementServer.APP_STATUS)
        .any { it.body.contains("\"$status\"") && it.body.contains(PACKAGE) }

    companion object {
        private const val PACKAGE = "com.example.store"
    }
}
