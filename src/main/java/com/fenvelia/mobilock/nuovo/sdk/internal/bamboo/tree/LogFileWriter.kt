package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import app.logs.LogCrypto
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Scanner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This is an override for Handler Thread class with a custom message handler.
 * Datatypes you can pass in the message:
 * String <- request to write messages to the output file stream.
 * Boolean <- request to collect files for upload.
 * String <- request to remove the respective file.
 * Handler <- request to finish the current file and notify the given handler.
 */
class LogFileWriter private constructor(private val context: Context?, private val listener: EncryptedLogTree?) :
        HandlerThread(context!!.packageName + ".logFileThread", Process.THREAD_PRIORITY_BACKGROUND),
        Handler.Callback {

    /* Message constants */
    companion object {
        const val TAG = "LogFile"
        const val DEBUG = true

        private const val MSG_LOG_TO_FILE = 10000
        private const val MSG_INIT_UPLOAD_ALL_FILES = 10001
        private const val MSG_DELETE_FILE = 10002
        private const val MSG_DELETE_ALL_LOGFILES = 10003
        private const val MSG_UPLOAD_TIMER_EXPIRY = 10004
        private const val MSG_FINALIZE_LOG_FILE = 10005

        /**
         * 120000 ms is two minutes.
         */
        private const val UPLOAD_TIMER_MILLIS = 120000L

        /**
         * 1048576 bytes is 1 MiB per file before rotation.
         */
        private const val LOG_FILE_SIZE_LIMIT = 1048576L
        /**
         * 10485760 bytes is 10 MiB, room for ten full files.
         */
        private const val MAX_LOG_DIR_SIZE = 10485760L
        private const val LOG_DIR = "logs"
        /**
         * Year-first, zero-padded dates sort the same as text and as time.
         */
        private const val PATTERN_FILE_DATE = "yyyy-MM-dd"
        private const val PATTERN_READABLE_DATE = "yyyy-MM-dd HH:mm:ss.SSS"
        private const val PREF_LAST_USED_FILE_NAME = "LastUsedFileName"

        private var instance: LogFileWriter? = null

        /**
         * The last used file name as stored in preferences.
         */
        private var lastUsedFileName: String? = null

        /**
         * Compares the File based on their paths in string format.
         *
         * @param lhs LHS file
         * @param rhs RHS file
         * @return Compared by paths
         */
        private fun compareFilesByPath(lhs: File, rhs: File): Int {
            return lhs.absolutePath.compareTo(rhs.absolutePath)
        }

        /**
         * Compares the File based on their paths in string format.
         *
         * @param lhs LHS file
         * @param rhs RHS file
         * @return Compared by paths
         */
        private fun compareFilesByAbsolutePath(lhs: File, rhs: File): Int {
            return lhs.absolutePath.compareTo(rhs.absolutePath)
        }

        fun getOrCreate(context: Context?, listener: EncryptedLogTree): LogFileWriter? {
            // Only the first call's context and listener are used; later calls return the existing
            // writer.
            if (instance == null) {
                instance = LogFileWriter(context, listener)
            }

            return instance
        }
    }

    /* Internal execution variables. */
    /**
     * The path to the logs directory, where individual files are written.
     */
    private var logDirectory: File? = null
    /**
     * The file number index for the session.
     */
    private var fileIndex: Int = 0
    /**
     * The stream to the log file.
     */
    private var outputStream: BufferedOutputStream? = null
    /**
     * Number of log bytes written into this current file.
     */
    @Volatile
    private var bytesWritten: Long = 0

    /**
     * A handler for passing the messages.
     */
    @Volatile
    private var messageHandler: Handler? = null

    /**
     * Timestamp format for every log entry.
     */
    private var entryTimeFormat: SimpleDateFormat? = null
    /**
     * Timestamp format for file names.
     */
    private var fileNameFormat: SimpleDateFormat? = null
    /**
     * The flag to indicate whether the framework has enabled the logging functionality.
     */
    private var loggingEnabled: AtomicBoolean? = null

    /**
     * This block must stay below the property declarations, because Kotlin runs initializers in
     * textual order. If it were moved above them, their "= null" and "= 0" initializers would run
     * afterwards and wipe what initialize() sets.
     */
    init {
        this.initialize()
    }

    /**
     * Formats and returns the current date for the file name.
     *
     * @return Date in string format
     */
    private fun formatFileDate(): String {
        return fileNameFormat!!.format(Date())
    }

    /**
     * Returns the last build up log file.
     *
     * @return File
     */
    private fun getCurrentFile(): File? {
        if (!loggingEnabled!!.get() || logDirectory == null) {
            return null
        }
        var file: File? = null
        try {
            // The date is taken from the clock now, so after midnight the same index is paired
            // with the new date.
            file = File(logDirectory!!.absolutePath + File.separator + buildFileName(fileIndex, formatFileDate()))
        } catch (ex: Exception) {
            logError("Exception in creating a new file::" + ex.message)
        }

        return file
    }

    /**
     * Append the text to the hanging file stream. From a file archival perspective, it will
     * fill up the file gradually until the file size is reached, after which it is rotated.
     */
    private fun appendToFile(text: String) {
        /**
         * Fast Fail
         */
        if (!loggingEnabled!!.get() || logDirectory == null) {
            return
        }

        // Pruning runs only when a new stream is opened, not for every entry.
        if (outputStream == null) {
            pruneOldFiles()
            openLogFile()
        }

        if (outputStream != null) {
            // trimIndent drops the blank first and last lines and the indent, leaving
            // "\n<timestamp>-". Each entry therefore starts on a new line, and the text follows
            // with no trailing newline.
            val logEntry = """

                    ${entryTimeFormat!!.format(Date())}-
                    """.trimIndent()

            try {
                val logEntryBytes = logEntry.toByteArray(StandardCharsets.UTF_8)
                val textBytes = text.toByteArray(StandardCharsets.UTF_8)
                outputStream!!.write(logEntryBytes)
                outputStream!!.write(textBytes)
                // Flushed after every entry so nothing is left in the buffer between messages.
                outputStream!!.flush()

                bytesWritten += logEntryBytes.size.toLong() + textBytes.size.toLong()
                /**
                 * Rotate the file if the file has hit the limit.
                 */
                if (bytesWritten > LOG_FILE_SIZE_LIMIT) {
                    finishLogFile()
                }
            } catch (ex: Exception) {
                logError("Exception while writing to log file " + ex.message)
            }
        }
    }

    /**
     * Finishes the current log file, moves on to the next file index and returns
     * the files to upload, sorted by path.
     */
    private fun collectFilesForUpload(): Array<File> {
        val files = logDirectory!!.listFiles()

        finishLogFile()

        // rotateFile() only names the next file and does not create it. The listing above is taken
        // before this, so the file for new entries is outside the upload set.
        val file = rotateFile()
        /**
         * Remember the next file as the last used one.
         */
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Storing the new name lets findLastFileIndex() count its index even before anything is
        // written to it.
        editor.putString(PREF_LAST_USED_FILE_NAME, file!!.absolutePath).apply()

        if (files.size > 0) {
            // Names start with a year-first date and a zero-padded index, so path order is oldest
            // first.
            Arrays.sort(files) { lhs, rhs -> compareFilesByPath(lhs, rhs) }
        }
        return files
    }

    /**
     * Opens up the log directory and sets up the file generation process.
     */
    private fun initialize() {
        loggingEnabled = AtomicBoolean(false)
        try {
            /***
             * Initialize the log directory.
             */
            logDirectory = File(context!!.filesDir.absolutePath + File.separator +
                    LOG_DIR)
            if (!logDirectory!!.exists()) {
                logDirectory!!.mkdirs()
            }
            /**
             * Setup the formats.
             */
            fileNameFormat = SimpleDateFormat(PATTERN_FILE_DATE)
            entryTimeFormat = SimpleDateFormat(PATTERN_READABLE_DATE)

            findLastFileIndex()

            // The thread starts only after the directory and formats are ready. If any step fails,
            // no handler is ever made and all requests are dropped.
            this.start()

            loggingEnabled!!.set(true)
        } catch (ex: Exception) {
            logError("Creation of the debug log directory failed::" + ex.message)
        }

    }

    /**
     * Checks the size of the logs directory. If it exceeds the TOTAL size limit
     * as defined by MAX_LOG_DIR_SIZE, starts deleting files from top to make room for new files.
     */
    private fun pruneOldFiles() {

        var logDirSize: Long = 0
        val files = logDirectory!!.listFiles()
        if (files != null) {
            for (logFile in files) {
                logDirSize += logFile.length()
            }
        }

        /**
         * Delete older log files
         */
        if (logDirSize > MAX_LOG_DIR_SIZE) {
            // Deletion walks oldest first, by the same path order, until the total falls below 10
            // MiB. A failed delete does not reduce the total, and the loop moves on to the next
            // file.
            Arrays.sort(files!!) { lhs, rhs -> compareFilesByAbsolutePath(lhs, rhs) }
            for (logFile in files) {
                val fileSize = logFile.length()
                if (logFile.delete()) {
                    logDirSize -= fileSize
                }

                if (logDirSize < MAX_LOG_DIR_SIZE) {
                    break
                }
            }
        }
    }

    /**
     * Rotates the file by appending the next available file index to the file name.
     */
    private fun rotateFile(): File? {
        if (!loggingEnabled!!.get() || logDirectory == null) {
            return null
        }

        var file: File? = null
        try {
            // Rescanning first puts the new file one past the highest index known for today, on
            // disk or in preferences.
            findLastFileIndex()

            fileIndex++
            file = File(logDirectory!!.absolutePath + File.separator + buildFileName(fileIndex, formatFileDate()))
        } catch (ex: Exception) {
            logError("Exception in creating a new file::" + ex.message)
        }

        return file
    }

    /**
     * Open and link up the output stream with the log file.
     */
    private fun openLogFile(): Boolean {
        var result = false

        try {
            /**
             * Locate the current file.
             */
            var currentFile: File? = getCurrentFile()
            if (currentFile != null) {
                /**
                 * Collect the length of the file which we just opened.
                 */
                val length = currentFile.length()

                /**
                 * See if there is room available
                 */
                if (length < LOG_FILE_SIZE_LIMIT) {
                    bytesWritten = length

                    /**
                     * Write to an encrypted file.
                     */
                    val os = LogCrypto.openEncryptedOutput(currentFile, listener!!.getEncryptionKey(), context!!)
                    outputStream = BufferedOutputStream(os)

                    val lengthCheck = length == 0L
                    if (lengthCheck) {
                        /**
                         * Stamp the session with the device header information.
                         */
                        val sessionHeader = buildSessionHeader()
                        outputStream!!.write(sessionHeader.toByteArray(StandardCharsets.UTF_8))

                        val deviceInfo = if (listener != null) {
                            // A non-empty path from the listener replaces the device block.
                            if (TextUtils.isEmpty(listener.getPath())) {
                                buildDeviceInfo()
                            } else {
                                listener.getPath()
                            }
                        } else {
                            ""
                        }

                        outputStream!!.write(deviceInfo!!.toByteArray(StandardCharsets.UTF_8))
                        outputStream!!.flush()
                    }

                    result = true
                } else {
                    /**
                     * Rotate new file
                     */
                    bytesWritten = 0
                    currentFile = rotateFile()
                    if (currentFile != null) {
                        /**
                         * Write to an encrypted file.
                         */
                        val os = LogCrypto.openEncryptedOutput(currentFile,
                                listener!!.getEncryptionKey(), context!!)
                        outputStream = BufferedOutputStream(os)
                        /**
                         * Stamp the session with the device header information.
                         */
                        val sessionHeader = buildSessionHeader()
                        outputStream!!.write(sessionHeader.toByteArray(StandardCharsets.UTF_8))

                        // Unlike the branch above, a null listener here still gets device info,
                        // because isEmpty(null) is true.
                        val deviceInfo = if (TextUtils.isEmpty(listener?.getPath())) buildDeviceInfo() else listener
                                ?.getPath()

                        outputStream!!.write(deviceInfo!!.toByteArray(StandardCharsets.UTF_8))
                        outputStream!!.flush()
                        result = true
                    }
                }
            }
            // Records the file actually opened, which may be the rotated one, for later index
            // scans and crash reads.
            if (result) {
                val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                editor.putString(PREF_LAST_USED_FILE_NAME, currentFile!!.absolutePath)
                        .apply()
            }
        } catch (ex: Exception) {
            logError("Exception in opening output file::" + ex.message + ex)
        }

        return result
    }

    /**
     * Iterate through the log directory, index all the files and pick the last index available.
     */
    private fun findLastFileIndex(): Int {
        val todayPattern = formatFileDate()

        var lastIndex = 0
        var indx: Int
        val array = logDirectory!!.listFiles()
        val listOfFiles = ArrayList<File>(array.toList())

        lastUsedFileName = PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_LAST_USED_FILE_NAME, "0")
        // The file name stored in preferences is counted too, so a rotated file that has not been
        // written yet still raises the index. The default "0" never contains today's date and is
        // skipped.
        listOfFiles.add(File(lastUsedFileName))

        for (fileName in listOfFiles) {
            /**
             * Move on if this is not today's file
             */
            if (!(fileName.name.isNotEmpty() && fileName.name.contains(todayPattern))) {
                continue
            }

            indx = 0
            val name = fileName.name
            if (name.isNotEmpty()) {
                try {
                    // File names are "<yyyy-MM-dd>-NNN.log". The date takes characters 0 to 9 and
                    // the dash is character 10, so characters 11 to 13 are the index digits;
                    // "-007" parses to 7.
                    indx = Integer.parseInt(name.substring(11, 14))
                } catch (ex: Exception) {
                    indx = 0
                }

            }

            if (indx > lastIndex) {
                lastIndex = indx
            }
        }

        fileIndex = lastIndex

        return lastIndex
    }

    /**
     * Builds the session start header with the current file index.
     */
    private fun buildSessionHeader(): String {
        return String.format("==Start (%d)==\n", fileIndex)
    }

    /**
     * Queues a request to write the text to the log file.
     *
     * @param text
     */
    fun log(text: String) {
        // The volatile field is read once, so a null check and send use the same handler.
        val thisHandler = messageHandler
        if (thisHandler != null) {
            val msg = thisHandler.obtainMessage(MSG_LOG_TO_FILE)
            msg.obj = text
            thisHandler.sendMessage(msg)
        }
    }

    /**
     * Shuts down the log file writer thread. It closes down the
     * file output stream as well.
     */
    fun shutdown() {
        if (loggingEnabled!!.get()) {
            try {
                outputStream?.close()
            } catch (ex: IOException) {
                Log.e(TAG, "Error closing the stream " + ex.message)
            }

            // quit() discards messages still queued, so pending entries are not written.
            this.quit()
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_LOG_TO_FILE -> appendToFile(msg.obj as String)
            MSG_INIT_UPLOAD_ALL_FILES -> {
                val files = collectFilesForUpload()

                listener?.archiveFiles(files, msg.obj as Boolean)
            }
            MSG_UPLOAD_TIMER_EXPIRY -> listener?.archiveFiles(collectFilesForUpload(), false)
            MSG_DELETE_FILE -> deleteFile(msg.obj as String)
            MSG_DELETE_ALL_LOGFILES -> {
                deleteAllFilesLocally()
            }
            MSG_FINALIZE_LOG_FILE -> {
                finishLogFile()
                (msg.obj as Handler).sendEmptyMessage(msg.arg1)
            }
        }
        // Returning false also lets the Handler's own handleMessage run; the plain Handler built
        // in onLooperPrepared does nothing there.
        return false
    }

    /**
     * Reads the content of the encrypted log file and returns its content.
     */
    fun getCrashLogContent(): String {
        val builder = StringBuilder()

        builder.append("Start Log File for Crash\n\n")

        try {
            // The index is read before finishLogFile(), because a rotation inside openLogFile()
            // would otherwise shift which earlier file is read.
            var readFile = fileIndex

            // Closes the current file being written and adds the close session log
            finishLogFile()

            // Add the contents of the last file
            var lastFileName = getLastUsedFileName()
            val lastFile = File(lastFileName)
            builder.append(readDecryptedFile(lastFile))

            // If there was a previous file for today, also add it.
            readFile -= 1
            if (readFile > 0) {
                lastFileName = buildFileName(readFile, formatFileDate())
                lastFileName = logDirectory!!.absolutePath + File.separator + lastFileName

                val prevLog = File(lastFileName)
                if (prevLog.exists()) {
                    builder.append(readDecryptedFile(prevLog))
                }
            }
        } catch (ex: Exception) {
            logError("Exception occurred in converting encrypted log file to String " + ex.cause)
        }

        return builder.append("End Log File for Crash\n\n").toString()
    }

    /**
     * Returns the path of the last used log file as stored in preferences.
     */
    fun getLastUsedFileName(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_LAST_USED_FILE_NAME, "0")
    }

    fun closeStream() {
        try {
            if (outputStream != null) {
                outputStream!!.close()
                outputStream = null
            }
        } catch (ex: IOException) {
            logError("Exception in closing the output stream " + ex.message)
        }

    }

    fun buildDeviceInfo(): String {
        val packageName = context!!.packageName
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }

        val version: String
        val build: Int
        val hardwareModel: String
        val osVersion: String
        val androidID: String

        if (packageInfo != null) {
            version = packageInfo.versionName
            @Suppress("DEPRECATION")
            build = packageInfo.versionCode
        } else {
            version = "XX"
            build = 0
        }

        val sdkInteger = Build.VERSION.SDK_INT
        osVersion = Build.VERSION.RELEASE
        hardwareModel = Build.MODEL
        androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        return String.format("\nPackage: %s\nBuild: %s (%d)\n" + "Android ID: %s\n" + "Hardware Model: %s\n" +
                "OS Version: %s %s\n\n",
                packageName, version, build, androidID, hardwareModel, osVersion, sdkInteger)
    }

    override fun onLooperPrepared() {
        super.onLooperPrepared()

        // The handler is bound to this thread's looper, so all file work runs on the writer
        // thread. Until this runs, every request method drops its message.
        messageHandler = Handler(looper, this)
    }

    /**
     * Schedules the upload timer expiry message to arrive in two minutes.
     */
    fun startUploadTimer() {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            Log.d(TAG, "Setting up the upload timer")
            val msg = currentHandler.obtainMessage(MSG_UPLOAD_TIMER_EXPIRY)
            currentHandler.sendMessageDelayed(msg, UPLOAD_TIMER_MILLIS)
        }
    }

    fun stopUploadTimer() {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            Log.d(TAG, "Stopping up the upload timer")
            currentHandler.removeMessages(MSG_UPLOAD_TIMER_EXPIRY)
        }
    }

    /**
     * It closes out the session and finishes up the file, which the other threads can upload.
     */
    private fun finishLogFile() {
        // If nothing is open, a file is opened first so "==End==" is always written. A file opened
        // here may hold only the header and the end marker.
        if (outputStream == null) {
            openLogFile()
        }

        if (outputStream != null) {
            try {
                /**
                 * Stamp the body of the log file with session end notification.
                 */
                val sessionEnder = "==End==\n"
                outputStream!!.write(sessionEnder.toByteArray(StandardCharsets.UTF_8))
                outputStream!!.flush()
                outputStream!!.close()
                outputStream = null
                /**
                 * Reset the byte counter
                 */
                bytesWritten = 0
            } catch (ex: Exception) {
                logError(ex.message)
            }

        }
    }

    /**
     * Builds a file name from the given index and date
     *
     * @return file name
     */
    private fun buildFileName(index: Int, date: String): String {
        // Index 7 gives "<date>-007.log"; the three-digit padding keeps path sorting and index
        // parsing in step.
        return String.format("%s-%03d.log", date, index)
    }

    private fun deleteFile(path: String): Boolean {
        var result = false

        val file = File(path)
        /**
         * Let's check to see if we are trying to delete a file being currently
         * written to and then release the file handle.
         */
        if (outputStream != null) {
            val thisFile = getCurrentFile()
            if (thisFile != null) {
                try {
                    // Names are compared ignoring case. After closing, the next entry reopens this
                    // index and writes a fresh header if the file is gone.
                    if (thisFile.name.equals(file.name, ignoreCase = true)) {
                        outputStream!!.close()
                        outputStream = null
                    }
                } catch (ex: Exception) {
                    logError("Error closing the stream::" + ex.message)
                }

            }
        }

        // Returns false when the file is absent or cannot be deleted.
        result = file.delete()

        return result
    }

    fun requestDeleteFile(path: String) {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            val msg = currentHandler.obtainMessage(MSG_DELETE_FILE)
            msg.obj = path
            // Jumping ahead of queued writes means entries logged before this request can still
            // land after it, in whichever file is then open.
            currentHandler.sendMessageAtFrontOfQueue(msg)
        }
    }

    fun deleteAllLogFiles() {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            val msg = currentHandler.obtainMessage(MSG_DELETE_ALL_LOGFILES)
            currentHandler.sendMessage(msg)
        }
    }

    /**
     * Simple utility for logging an error message.
     *
     * @param error String of the error message.
     */
    private fun logError(error: String?) {
        Log.e(TAG, error!!)
    }

    fun requestUpload(encryptFile: Boolean) {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            val msg = currentHandler.obtainMessage(MSG_INIT_UPLOAD_ALL_FILES)
            msg.obj = encryptFile
            // The upload is taken ahead of pending log entries, so those entries go into the file
            // chosen by the rotation, not the uploaded set.
            currentHandler.sendMessageAtFrontOfQueue(msg)
        }
    }

    fun finalizeLogFile(destination: Handler, messageWhat: Int) {
        val currentHandler = messageHandler
        if (currentHandler != null) {
            val msg = currentHandler.obtainMessage(MSG_FINALIZE_LOG_FILE)
            msg.obj = destination
            msg.arg1 = messageWhat
            // The destination is only notified after the current file has been ended and closed,
            // so it may read the file once its message arrives.
            currentHandler.sendMessageAtFrontOfQueue(msg)
        }
    }

    /**
     * Reads the encrypted contents of the file after decrypting it and
     * returns its content.
     */
    private fun readDecryptedFile(file: File): String {
        if (!file.exists()) {
            return ""
        }

        // Throws when there is no listener or key; getCrashLogContent() catches it and still
        // returns the start and end markers.
        val input = LogCrypto.openEncryptedInput(file, listener?.getEncryptionKey()!!, context!!)
        // The "\\A" delimiter makes the Scanner return the whole stream as one token. An empty
        // stream yields "".
        val scanner = Scanner(input).useDelimiter("\\A")
        var content = ""
        if (scanner.hasNext()) {
            content = scanner.next()
        }

        input.close()

        return content
    }

    /**
     * Closes the output stream and deletes all the files in the log directory.
     */
    private fun deleteAllFilesLocally() {
        // close the obvious first.
        if (outputStream != null) {
            try {
                outputStream!!.close()
                outputStream = null
            } catch (ex: Exception) {
                logError("Error closing the stream::" + ex.message)
            }

        }

        // remove all the other files.
        val files = logDirectory!!.listFiles()
        if (files != null) {
            for (file in files) {
                // Deletion results are ignored. The stream is closed first so the open file goes
                // too.
                file.delete()
            }
        }
    }
}
