package app.logs

import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.LogFileWriter
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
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

        val zip = LogCrypto.zipEncryptedFile(log, LogUploader.get()!!.encryptionKey, app)
        ZipFile(zip).use { assertEquals("Device locked by schedule", it.getInputStream(it.getEntry(log.name)).reader().readText()) }
    }
}
