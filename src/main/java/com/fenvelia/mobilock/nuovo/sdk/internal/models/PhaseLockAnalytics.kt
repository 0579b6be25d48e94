/*
 * A Room entity for the phase_lock_analytics table, where each row pairs a phase unique id with an
 * epoch-millisecond timestamp and an integer status. Companion helpers reach the DAO through
 * Nuovo.instance().database() and swallow their failures. Failed writes are logged as warnings,
 * and failed reads return null or an empty list, so callers see an error only as missing data.
 * deleteAnalyticsOfBeforeGivenDays prunes old rows by combining getAll with the per-row delete.
 * Only the @Synchronized helpers are serialized against each other; the rest can run concurrently
 * with them.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.sql.SQLException
import java.util.Calendar

/**
 * Model class for representing and storing the phase lock analytics
 */
@Entity(tableName = "phase_lock_analytics")
class PhaseLockAnalytics(
    @ColumnInfo(name = PhaseLockAnalytics.PHASE_UNIQUE_ID) var mPhaseUniqueId: String?,
    @ColumnInfo(name = PhaseLockAnalytics.DATE_TIME) var mDateTime: Long,
    @ColumnInfo(name = PhaseLockAnalytics.STATUS) var mStatus: Int) {

    /**
     * An id of 0 lets Room assign the key on insert. delete removes rows by this id, so an
     * instance that was never inserted or loaded still carries 0 when passed to delete.
     */
    @NonNull
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    var mId: Long = 0

    val uniqueId: String?
        get() = mPhaseUniqueId

    fun setDateTime(mDateTime: Long) {
        this.mDateTime = mDateTime
    }

    val phaseLockAnalyticsDateTime: Long
        get() = mDateTime

    var status: Int
        get() = mStatus
        set(mStatus) {
            this.mStatus = mStatus
        }

    val phaseLockAnalyticsStatus: Int
        get() = mStatus

    enum class Status {
        SCHEDULED, STARTED, INTERRUPTED, COMPLETED
    }

    companion object {
        const val PHASE_UNIQUE_ID = "phase_unique_id"
        const val DATE_TIME = "date_time"
        const val STATUS = "status"
        const val ID = "id"

        /**
         * A null argument returns before any database access. Any exception is logged and not
         * rethrown, including the NullPointerException from database()!!, so the caller cannot
         * tell whether the row was stored.
         */
        @Synchronized
        fun save(phaseLockAnalytics: PhaseLockAnalytics?) {
            phaseLockAnalytics ?: return
            try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().insert(phaseLockAnalytics)
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while storing the PhaseLockAnalytics")
            }
        }

        /**
         * Only SQLException is turned into an empty list. Other exceptions, including a
         * NullPointerException from database()!!, reach the caller.
         */
        fun getAll(): List<PhaseLockAnalytics> =
            try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().getAll()
            } catch (e: SQLException) {
                e.printStackTrace()
                ArrayList()
            }

        /**
         * The row is matched by mId alone, not by unique id or timestamp.
         */
        fun delete(phaseLockAnalytics: PhaseLockAnalytics?) {
            phaseLockAnalytics ?: return
            try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().deleteById(phaseLockAnalytics.mId)
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while deleting the PhaseLockAnalytics")
            }
        }

        /**
         * Delete analytics item of certain day configurations
         */
        fun deleteAnalyticsOfBeforeGivenDays(days: Int) {
            try {
                getAll()?.forEach {
                    it ?: return@forEach
                    // The cutoff is "now minus days", rebuilt for each row. Example: with days = 7
                    // at noon on the 10th, the cutoff is noon on the 3rd. A row stamped 11:59 on
                    // the 3rd is deleted, and one stamped exactly at noon is kept, because before
                    // is strict.
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DATE, -days)
                    val createdDate = Calendar.getInstance()
                    createdDate.timeInMillis = it.phaseLockAnalyticsDateTime
                    if (createdDate.before(cal)) delete(it)
                }
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while deleting the PrMessageAnalytics")
            }
        }

        fun clear() {
            try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().deleteAll()
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while deleting the PhaseLockAnalytics")
            }
        }

        /**
         * Get the Item By unique ID on the same thread
         */
        @Synchronized
        fun getItemByIdOnSameThread(uniqueId: String?): PhaseLockAnalytics? {
            // A null id returns null without a query. Not-found and database errors also return
            // null, so the three cases look the same to the caller.
            uniqueId ?: return null
            return try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().getByUniqueId(uniqueId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Get the Last Item By unique ID on the same thread
         */
        @Synchronized
        fun getLastItemByIdOnSameThread(uniqueId: String?): PhaseLockAnalytics? {
            uniqueId ?: return null
            return try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().getLastByUniqueId(uniqueId)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Get the Last Item of the table
         */
        @Synchronized
        fun getLastItemFromTable(): PhaseLockAnalytics? {
            return try {
                Nuovo.instance().database()!!.phaseLockAnalyticsDao().getLastItem()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
