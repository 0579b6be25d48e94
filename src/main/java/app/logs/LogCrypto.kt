/*
 * Keeps log files as AES/CBC ciphertext and turns them back into plain text inside zip archives.
 * openEncryptedOutput appends so that a file stays one CBC stream across sessions, starting from
 * the IV held by PrefsIvStore. openEncryptedInput decrypts from that same IV. zipEncryptedFile and
 * zipEncryptedFiles read through openEncryptedInput, so their zip entries hold decrypted bytes.
 * Both openers create and save a random IV when none is stored, and later calls reuse it.
 */
package app.logs

import android.content.Context
import android.os.Environment
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

object LogCrypto {
    /**
     * Shared generator behind randomBytes, used when a new IV is needed.
     */
    private val random = SecureRandom()

    /**
     * Generate a random 256 bit AES secret key
     */
    fun generateAesKey(): SecretKey {
        try {
            val keygen = KeyGenerator.getInstance("AES")
            keygen.init(256)
            return keygen.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            // Should not be thrown, AES is an Standard Algorithm
            throw RuntimeException(e)
        }
    }

    /**
     * Opens file for appending encrypted text under key. When the file holds at least one block,
     * its last ciphertext block is decrypted using the block before it as chaining value, or the
     * stored IV if it is the only block. Example with 16-byte blocks and a 48-byte file: bytes
     * 16..31 become iv, and bytes 32..47 decrypt to, say, 10 text bytes plus 6 padding bytes. The
     * file is then cut to 32 bytes and the 10 bytes are written first, so the caller's next bytes
     * join them in a fresh final block.
     */
    @Throws(
        FileNotFoundException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        InvalidAlgorithmParameterException::class
    )
    fun openEncryptedOutput(
        file: File,
        key: SecretKey,
        context: Context
    ): CipherOutputStream {
        val output = FileOutputStream(file, true)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        var iv = PrefsIvStore.loadIv(context)
        if (iv == null) {
            iv = randomBytes(cipher.blockSize)
            PrefsIvStore.saveIv(context, iv)
        }
        // A file that an earlier session wrote ends with a padded block. That block is taken off
        // and its text written again, so the whole file stays one CBC stream under the stored IV.
        var tail = ByteArray(0)
        val length = file.length()
        // A file shorter than one block is left untouched, and encryption starts from the stored
        // IV.
        if (length >= cipher.blockSize) {
            RandomAccessFile(file, "rw").use { raf ->
                if (length >= 2L * cipher.blockSize) {
                    raf.seek(length - 2L * cipher.blockSize)
                    // Reading into iv replaces the stored IV with the second-to-last ciphertext
                    // block, which is the chaining value for the last block; the next read then
                    // takes the last block.
                    raf.readFully(iv)
                }
                val last = ByteArray(cipher.blockSize)
                raf.readFully(last)
                val decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding")
                decrypt.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                try {
                    tail = decrypt.doFinal(last)
                    // Only a block whose padding checks out is removed, and its text is encrypted
                    // again from tail.
                    raf.setLength(length - cipher.blockSize)
                } catch (e: BadPaddingException) {
                    // A session that was never closed left no padding: the stream goes on from it.
                    iv = last
                }
            }
        }

        // Encryption resumes from the chaining value chosen above, so the appended blocks decrypt
        // in sequence with the rest of the file.
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val stream = CipherOutputStream(output, cipher)
        // The cipher keeps any partial block until more bytes or close complete it, so the
        // rewritten text goes out together with the caller's next writes.
        stream.write(tail)
        return stream
    }

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        InvalidAlgorithmParameterException::class,
        IOException::class
    )
    /**
     * Writes the decrypted content of file as the single entry of <name>.zip in a zips folder
     * under the file's grandparent directory, for example logs/app/a.txt to logs/zips/a.txt.zip,
     * and returns that archive. On any exception the partly written archive is deleted before the
     * exception is rethrown. The finally block closes the zip stream, which finishes the archive,
     * and then the decrypting input.
     */
    fun zipEncryptedFile(file: File, key: SecretKey, context: Context): File {
        val encryptedInput = openEncryptedInput(file, key, context)

        var zOut: ZipOutputStream? = null
        var fileName: File? = null
        try {
            val encryptedBufferedInput = BufferedInputStream(encryptedInput)
            // Store the files of folder named zips
            val zipFolder = File(file.parentFile.parent, "zips")
            if (!zipFolder.exists()) {
                zipFolder.mkdirs()
            }

            fileName = File(zipFolder, "${file.name}.zip")
            zOut = ZipOutputStream(BufferedOutputStream(FileOutputStream(fileName)))
            val entry = ZipEntry(file.name)
            zOut.putNextEntry(entry)
            val data = ByteArray(8192)
            var count: Int
            while (true) {
                count = encryptedBufferedInput.read(data)
                if (count < 0) {
                    break
                }
                zOut.write(data, 0, count)
                zOut.flush()
            }
            return fileName
        } catch (e: Exception) {
            if (fileName != null && fileName.exists()) fileName.delete()
            throw e
        } finally {
            closeAll(zOut, encryptedInput)
        }
    }

    /**
     * Returns length bytes from the shared SecureRandom; the openers use it for a one-block IV.
     */
    fun randomBytes(length: Int): ByteArray {
        val b = ByteArray(length)
        random.nextBytes(b)
        return b
    }

    /**
     * Read IV from preferences and decrypt the encrypted file
     */
    @Throws(
        FileNotFoundException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        InvalidAlgorithmParameterException::class
    )
    fun openEncryptedInput(
        file: File,
        key: SecretKey,
        context: Context
    ): CipherInputStream {
        val input = FileInputStream(file)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        var iv = PrefsIvStore.loadIv(context)
        if (iv == null) {
            iv = randomBytes(cipher.blockSize)
            PrefsIvStore.saveIv(context, iv)
        }
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return CipherInputStream(input, cipher)
    }

    /**
     * Decrypt the given files and zip them into a dated archive in the app's external files
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidAlgorithmParameterException::class,
        IOException::class
    )
    fun zipEncryptedFiles(
        filesToArchive: Array<File>,
        logsFolderName: String?,
        key: SecretKey,
        context: Context
    ) {
        if ("mounted" != Environment.getExternalStorageState()) {
            throw RuntimeException("Media not mounted or write access is not permitted")
        }

        val logsFolder = File(context.getExternalFilesDir(null), logsFolderName)

        if (!logsFolder.exists()) {
            logsFolder.mkdirs()
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(Date())
        val outputFileName = "$dateFormat.zip"
        val fileToZip = File(logsFolder, outputFileName)

        var zOut: ZipOutputStream? = null
        var input: InputStream? = null
        try {
            zOut = ZipOutputStream(BufferedOutputStream(FileOutputStream(fileToZip)))
            val data = ByteArray(80000)
            var count: Int

            for (f in filesToArchive) {
                val encryptedInput = openEncryptedInput(f, key, context)
                try {
                    input = BufferedInputStream(encryptedInput)
                    val entry = ZipEntry(f.name)
                    zOut.putNextEntry(entry)
                    while (true) {
                        count = input.read(data, 0, data.size)
                        if (count == -1) {
                            break
                        }
                        zOut.write(data, 0, count)
                    }
                } finally {
                    // Closing input also closes the decrypting stream and the file under it,
                    // before the next entry starts.
                    closeAll(input)
                }
            }
        } finally {
            closeAll(zOut)
        }
    }

    /**
     * Closes each non-null argument in order. Any failure is logged and swallowed, so the
     * remaining ones still close and nothing is rethrown.
     */
    private fun closeAll(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            try {
                closeable?.close()
            } catch (t: Throwable) {
                AppLogger.error(t, "error ")
            }
        }
    }
}
