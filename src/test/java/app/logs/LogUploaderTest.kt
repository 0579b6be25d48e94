package app.logs

import android.os.Environment
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.EncryptedLogTree
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.LogFileWriter
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import testsupport.AppTestRunner

/** The upload path (nuovo.upload_logs -> logs.json) is shown by CommandDispatcherTest. */
@RunWith(AppTestRunner::class)
class LogUploaderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val stashed = arrayOfNulls<Any>(2)

    /** The uploader and its file writer live once per process: this test's app gets its own, with no writer thread. */
    @Before
    fun ownUploader() {
        stashed[0] = field(LogFileWriter::class.java).get(null)
        stashed[1] = field(LogUploader::class.java).get(null)
        field(LogFileWriter::class.java).set(null, null)
        field(LogUploader::class.java).set(null, null)
    }

    @After
    fun restoreUploader() {
        field(LogFileWriter::class.java).set(null, stashed[0])
        field(LogUploader::class.java).set(null, stashed[1])
    }

    private fun field(owner: Class<*>) = owner.getDeclaredField("instance").apply { isAccessible = true }

    @Test
    fun logFileIsStoredEncryptedAndItsZipHoldsThePlainTextForTheSameKey() {
        val key = LogUploader.get()!!.encryptionKey
        val log = File(app.filesDir, "logs/2024-05-01-001.log").apply { parentFile!!.mkdirs() }
        LogCrypto.openEncryptedOutput(log, key, app).use { it.write("Device locked by schedule".toByteArray()) }
        assertFalse(String(log.readBytes(), Charsets.ISO_8859_1).contains("Device locked"))
        // A later session (the app started again) appends to the same file
        LogCrypto.openEncryptedOutput(log, key, app).use { it.write("\nDevice unlocked by code".toByteArray()) }
        // A session that was never closed (here it fills its last block) ends with no padding
        LogCrypto.openEncryptedOutput(log, key, app).apply { write("\nPing answered by the server OK".toByteArray()); flush() }
        LogCrypto.openEncryptedOutput(log, key, app).use { it.write("\nSettings synced".toByteArray()) }

        val zip = LogCrypto.zipEncryptedFile(log, LogUploader.get()!!.encryptionKey, app)
        ZipFile(zip).use {
            assertEquals("Device locked by schedule\nDevice unlocked by code\nPing answered by the server OK\nSettings synced",
                it.getInputStream(it.getEntry(log.name)).reader().readText())
        }
    }

    @Test
    fun extractedLogsAreZippedAsPlainTextIntoTheAppsOwnExternalFiles() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val log = File(app.filesDir, "logs/2024-05-01-002.log").apply { parentFile!!.mkdirs() }
        LogCrypto.openEncryptedOutput(log, LogUploader.get()!!.encryptionKey, app).use { it.write("Device locked".toByteArray()) }

        LogUploader.get()!!.archiveFiles(arrayOf(log), true)

        val folder = File(app.getExternalFilesDir(null), "NU-LOGS")
        // The archive reads once it is closed
        TestDevice.waitFor("logs extracted") { runCatching { ZipFile(folder.listFiles()!!.single()).close() }.isSuccess }
        ZipFile(folder.listFiles()!!.single()).use { assertEquals("Device locked", it.getInputStream(it.getEntry(log.name)).reader().readText()) }
    }

    @Test
    fun uploadTimerHandsTheLogFilesOnForUploadWhenItRunsOut() {
        var uploaded: Boolean? = null
        val writer = LogFileWriter.getOrCreate(app, object : EncryptedLogTree {
            override fun archiveFiles(files: Array<File>, force: Boolean) { uploaded = force }
            override fun getEncryptionKey() = LogUploader.get()!!.encryptionKey
            override fun getPath(): String? = null
        })!!
        try {
            shadowOf(writer.looper).idle()
            writer.startUploadTimer()
            shadowOf(writer.looper).idleFor(Duration.ofMinutes(2))
            TestDevice.waitFor("upload after the timer") { uploaded != null }
            assertEquals(false, uploaded)
        } finally {
            writer.quitSafely()
        }
    }
}
