/*
 * Models one tracked download (package, file path, URL, version, checksum, label, icon and attempt
 * count) and stores it through the downloadDao of Nuovo's database. Instances are usually
 * assembled with Builder, whose setters write into one held object that build() returns. The
 * public properties and the protected getM/setM accessors share the same private backing fields.
 * Only the public packageName and downloadUrl setters reject null. The companion functions wrap
 * each DAO call and log failures; most failures become a null return, while save rethrows
 * SQLException as RuntimeException.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.io.File
import java.sql.SQLException
import java.util.ArrayList

class NuovoDownload {

    @Transient
    var id: Long = 0

    private var mPackageName: String? = null

    var packageName: String?
        get() = mPackageName
        set(value) {
            // value!! throws NullPointerException for null, so Builder.setPackageName(null) fails.
            // setMPackageName writes the field directly and does accept null.
            mPackageName = value!!
        }

    // Resets the download type to Type.OTHER.
    fun NuovoDownload() {
        type = Type.OTHER
    }

    /**
     * Set by Builder.setDownloadId and by the NuovoDownload(Long, Int, String?) function. save
     * logs this value.
     */
    var uniqueId: Long = 0

    /**
     * Starts at 0, which matches neither Type constant. It stays 0 until the Builder, a
     * NuovoDownload function or a direct assignment sets it. `is` compares against this value.
     */
    var type: Int = 0

    var filePath: String? = null

    private var mVersionName: String? = null

    var versionName: String?
        get() = mVersionName
        set(value) {
            mVersionName = value
        }

    private var mVersionCode: Int = 0

    var versionCode: Int
        get() = mVersionCode
        set(value) {
            mVersionCode = value
        }

    private var mChecksum: String? = null

    var checksum: String?
        get() = mChecksum
        set(value) {
            mChecksum = value
        }

    private var mLabelName: String? = null

    var labelName: String?
        get() = mLabelName
        set(value) {
            mLabelName = value
        }

    private var mIconUrl: String? = null

    var iconUrl: String?
        get() = mIconUrl
        set(value) {
            mIconUrl = value
        }

    private var mLocalIconUrl: String? = null

    var localIconUrl: String?
        get() = mLocalIconUrl
        set(value) {
            mLocalIconUrl = value
        }

    /**
     * Written both by setDownloadModifiedTime, as given, and by setDownloadUpdateAt, as seconds
     * times 1000. Whichever builder call runs last wins.
     */
    private var mUpdatedAt: Long = 0

    var updatedAt: Long
        get() = mUpdatedAt
        set(value) {
            mUpdatedAt = value
        }

    private var mProcessed: Boolean = false

    var isProcessed: Boolean
        get() = mProcessed
        set(value) {
            mProcessed = value
        }

    private var mDownloadUrl: String? = null

    var downloadUrl: String?
        get() = mDownloadUrl
        set(value) {
            // Rejects null like packageName: assigning null through this setter throws, while
            // setMDownloadUrl stores null.
            mDownloadUrl = value!!
        }

    /**
     * Backs downloadAttempt and the protected attempt accessors. It is 0 until set.
     */
    private var mDownloadAttempt: Int = 0

    interface Columns {
        companion object {
            const val ID = "id"
            const val URL = "url"
            const val PACKAGE_NAME = "package_name"
            const val FILE_PATH = "file_path"
            const val DOWNLOAD_UNIQUE_ID = "download_id"
            const val TYPE = "download_type"
            const val VERSION_NAME = "version_name"
            const val VERSION_CODE = "version_code"
            const val UPDATED_AT = "updated_at"
            const val CHECKSUM = "checksum"
            const val LABEL_NAME = "label_name"
            const val ICON_URL = "icon_url"
            const val PROCESSED = "processed"
            const val LOCAL_ICON_PATH = "local_icon_path"
            const val DOWNLOAD_ATTEMPT = "download_attempt"
        }
    }

    /**
     * Codes for the type field. getAllAppStoreExcluding queries with NUOVO_UPDATE.
     */
    interface Type {
        companion object {
            const val OTHER = -1
            const val NUOVO_UPDATE = 1
        }
    }

    /**
     * Holds a single NuovoDownload from creation. build() returns that same instance every time,
     * so using the builder after build() changes objects already returned.
     */
    class Builder {
        private var mDownload: NuovoDownload = NuovoDownload()

        fun setDownloadId(mDownloadId: Long): Builder {
            mDownload.uniqueId = mDownloadId
            return this
        }

        fun setDownloadType(mDownloadType: Int): Builder {
            mDownload.type = mDownloadType
            return this
        }

        fun setDownloadPath(mDownloadPath: String?): Builder {
            mDownload.filePath = mDownloadPath
            return this
        }

        fun setPackageName(mPackageName: String?): Builder {
            mDownload.packageName = mPackageName
            return this
        }

        fun setVersionName(mVersionName: String?): Builder {
            mDownload.versionName = mVersionName
            return this
        }

        fun setVersionCode(mVersionCode: Int): Builder {
            mDownload.versionCode = mVersionCode
            return this
        }

        fun setDownloadChecksum(mDownloadChecksum: String?): Builder {
            mDownload.checksum = mDownloadChecksum
            return this
        }

        fun setDownloadLabel(mDownloadLabel: String?): Builder {
            mDownload.labelName = mDownloadLabel
            return this
        }

        fun setDownloadIconUrl(mDownloadIconUrl: String?): Builder {
            mDownload.iconUrl = mDownloadIconUrl
            return this
        }

        fun setDownloadModifiedTime(mDownloadModifiedTime: Long): Builder {
            mDownload.updatedAt = mDownloadModifiedTime
            return this
        }

        fun setDownloadDownloadAttempt(mDownloadAttempt: Int): Builder {
            mDownload.downloadAttempt = mDownloadAttempt
            return this
        }

        fun setDownloadUrl(url: String?): Builder {
            mDownload.downloadUrl = url
            return this
        }

        fun build(): NuovoDownload {
            return mDownload
        }

        // Converts the given seconds to milliseconds.
        fun setDownloadUpdateAt(mDownloadUpdateAt: Long): Builder {
            // For example, 5 becomes 5000. An input above Long.MAX_VALUE / 1000 overflows and
            // wraps without any error.
            mDownload.updatedAt = mDownloadUpdateAt*1000
            return this
        }
    }

    /**
     * Creates a new File on each read. filePath!! throws NullPointerException when no path was
     * set.
     */
    val downloadedFile: File
        get() = File(filePath!!)

    /**
     * True only for an exact match, e.g. `is`(Type.NUOVO_UPDATE) is true when type is 1. Backticks
     * are needed because is is a Kotlin keyword.
     */
    fun `is`(downloadType: Int): Boolean {
        return type == downloadType
    }

    /**
     * An ordinary member function, not a constructor: it overwrites three fields of an existing
     * object in place.
     */
    fun NuovoDownload(mUniqueId: Long, mType: Int, mFilePath: String?) {
        this.uniqueId = mUniqueId
        this.type = mType
        this.filePath = mFilePath
    }

    /**
     * These protected accessors share backing fields with the public properties. Some go through
     * the property (setMVersionName, getMDownloadUrl) and some touch the field directly. The
     * difference matters only for packageName and downloadUrl, whose property setters reject null.
     */
    protected fun setMChecksum(mChecksum: String?) {
        this.mChecksum = mChecksum
    }

    var downloadAttempt: Int
        get() = mDownloadAttempt
        set(mDownloadAttempt) {
            this.mDownloadAttempt = mDownloadAttempt
        }

    protected fun setMDownloadAttempt(mDownloadAttempt: Int) {
        this.mDownloadAttempt = mDownloadAttempt
    }

    protected fun getMDownloadUrl(): String? {
        return downloadUrl
    }

    protected fun setMDownloadUrl(mDownloadUrl: String?) {
        this.mDownloadUrl = mDownloadUrl
    }

    protected fun getMChecksum(): String? {
        return mChecksum
    }

    protected fun getMDownloadAttempt(): Int {
        return mDownloadAttempt
    }

    protected fun setMIconUrl(mIconUrl: String?) {
        this.mIconUrl = mIconUrl
    }

    protected fun setMVersionName(mVersionName: String?) {
        this.versionName = mVersionName
    }

    protected fun setMPackageName(mPackageName: String?) {
        this.mPackageName = mPackageName
    }

    protected fun setMLabelName(mLabelName: String?) {
        this.mLabelName = mLabelName
    }

    protected fun getMIconUrl(): String? {
        return mIconUrl
    }

    protected fun getMVersionName(): String? {
        return versionName
    }

    protected fun getMVersionCode(): Int {
        return versionCode
    }

    protected fun setMVersionCode(mVersionCode: Int) {
        this.mVersionCode = mVersionCode
    }

    protected fun getMUpdatedAt(): Long {
        return updatedAt
    }

    protected fun setMUpdatedAt(mUpdatedAt: Long) {
        this.mUpdatedAt = mUpdatedAt
    }

    protected fun getMPackageName(): String? {
        return packageName
    }

    protected fun getMLabelName(): String? {
        return mLabelName
    }

    protected fun getMProcessed(): Boolean {
        return mProcessed
    }

    protected fun setMProcessed(mProcessed: Boolean) {
        this.mProcessed = mProcessed
    }

    protected fun getMLocalIconUrl(): String? {
        return mLocalIconUrl
    }

    protected fun setMLocalIconUrl(mLocalIconUrl: String?) {
        this.mLocalIconUrl = mLocalIconUrl
    }

    val sessionId: Int
        get() = 0

    companion object {

        @Synchronized
        fun save(download: NuovoDownload) {
            try {
                // database()!! throws NullPointerException when no database is returned. That is
                // not an SQLException, so save does not catch it.
                val nDatabase = Nuovo.instance().database()!!
                nDatabase.downloadDao().insertDownload(download)

            } catch (e: SQLException) {
                e.printStackTrace()
                // Only SQLException is caught, and it is rethrown wrapped in RuntimeException. The
                // finally log runs whether the insert succeeds or throws.
                throw RuntimeException(e)

            } finally {
                AppLogger.logger.logInfo("NuovoDownload saved: " + download.uniqueId)
            }
        }

        fun delete(download: NuovoDownload?) {
            try {
                val nDatabase = Nuovo.instance().database()!!
                // Only SQLException is caught, so a null download or a missing database throws
                // NullPointerException to the caller.
                nDatabase.downloadDao().deleteDownload(download!!)

            } catch (e: SQLException) {
                AppLogger.logger.logException(e, "exp")
            }
        }

        fun findByDownloadId(id: Long): NuovoDownload? {
            try {
                val nDatabase = Nuovo.instance().database()!!
                return nDatabase.downloadDao().getById(id)

            } catch (e: Exception) {
                AppLogger.logger.logException(e, "Not found or exp")
            }
            return null
        }

        fun getAllAppStoreExcluding(packageName : ArrayList<String?>) : List<NuovoDownload>?{
            try {
                val nDatabase = Nuovo.instance().database()!!
                // Passes Type.NUOVO_UPDATE and the package list to getByStatusIn. It returns null
                // only on SQLException; other exceptions propagate.
                return nDatabase.downloadDao().getByStatusIn(Type.NUOVO_UPDATE, packageName)

            } catch (e: SQLException) {
                AppLogger.logger.logException(e, "Exception")
            }
            return null
        }

        fun findByDownloadPath(filePath : String?) : NuovoDownload?{
            try {
                // A null path skips the query and falls through to return null. A thrown exception
                // is logged and also gives null.
                filePath?.let {
                    val nDatabase = Nuovo.instance().database()!!
                    return nDatabase.downloadDao().findByKey(it)
                }
            } catch (e: Exception) {
                AppLogger.logger.logException(e, "Not found or exp")
            }
            return null
        }

        fun findByPackage(packageName : String?) : NuovoDownload?{
            try {
                // Works like findByDownloadPath, but looks up the package name through getByKey.
                packageName?.let {
                    val nDatabase = Nuovo.instance().database()!!
                    return nDatabase.downloadDao().getByKey(it)
                }
            } catch (e: Exception) {
                AppLogger.logger.logException(e, "Not found or exp")
            }
            return null
        }
    }
}
