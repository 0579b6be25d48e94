/*
 * Holds one analytics row for a schedule (schedule id, name, time, status) and companion helpers
 * that reach its DAO through Nuovo.instance().database(). Synchronous helpers catch every
 * exception and return null or only log it. Observable and Single helpers run the query when
 * subscribed, so the companion lock covers only building the stream, not the query itself.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import io.reactivex.Observable
import io.reactivex.Single

class ValtaLorAnalytics(
    mScheduleId: String?,
    mName: String?,
    mDateTime: Long,
    mStatus: Int
) {
    /**
     * Not set by the constructor, so it stays 0 unless assigned elsewhere.
     */
    @JvmField
    var mId: Long = 0

    @JvmField
    var mName: String?

    @JvmField
    var mScheduleId: String?

    @JvmField
    var mDateTime: Long

    @JvmField
    var mStatus: Int

    /**
     * dateTime and status are property views over the public mDateTime and mStatus fields.
     */
    var dateTime: Long
        get() = mDateTime
        set(mDateTime) {
            this.mDateTime = mDateTime
        }

    fun getName(): String? {
        return mName
    }

    var status: Int
        get() = mStatus
        set(mStatus) {
            this.mStatus = mStatus
        }

    /**
     * No field of its own; the unique id is the schedule id.
     */
    val uniqueId: String?
        get() = mScheduleId

    /**
     * The constructor parameters share the fields' names, so this. is needed to assign the fields
     * rather than the parameters.
     */
    init {
        this.mName = mName
        this.mScheduleId = mScheduleId
        this.mDateTime = mDateTime
        this.mStatus = mStatus
    }

    companion object {
        const val ID = "id"
        const val NAME = "name"
        const val DATE_TIME = "date_time"
        const val STATUS = "status"
        const val SCHEDULE_ID = "schedule_unique_id"

        /**
         * Runs on the caller's thread while holding the companion lock; a null database or a query
         * failure also yields null, so null does not always mean no row.
         */
        @Synchronized
        fun getLastItemByIdOnSameThread(id: String): ValtaLorAnalytics? {
            return try {
                Nuovo.instance().database()!!.valtaLorAnalyticsDao().getLastItemById(id)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        @Synchronized
        fun getLastItemFromTable(): ValtaLorAnalytics? {
            return try {
                Nuovo.instance().database()!!.valtaLorAnalyticsDao().getLastItem()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Utility method to clear the schedule analytics data from the database
         */
        fun clear() {
            // Not synchronized, unlike the other helpers; a failure is only logged, so callers
            // cannot tell whether rows were deleted.
            try {
                Nuovo.instance().database()!!.valtaLorAnalyticsDao().deleteAll()
            } catch (e: Exception) {
                AppLogger.logger.log("Exception while deleting the ValtaLor analytics")
            }
        }

        @Synchronized
        fun getByUniqueIdAndStatus(
            id: String,
            mStatus: Int
        ): Observable<NuovoOptional<ValtaLorAnalytics>> {
            // The DAO result may be null, and RxJava 2 fromCallable treats a null return as an
            // error, so it is wrapped in NuovoOptional; a null database surfaces as onError when
            // subscribed.
            return Observable.fromCallable {
                val nuovoDB = Nuovo.instance().database()!!
                val analytics = nuovoDB.valtaLorAnalyticsDao().getByUniqueIdAndStatus(
                    id,
                    mStatus
                )
                NuovoOptional(analytics)
            }
        }

        @Synchronized
        fun getLastItemById(id: String): Observable<NuovoOptional<ValtaLorAnalytics>> {
            return Observable.fromCallable {
                val nuovoDB = Nuovo.instance().database()!!
                val analytics =
                    nuovoDB.valtaLorAnalyticsDao().getLastItemById(id)
                NuovoOptional(analytics)
            }
        }

        @Synchronized
        fun getLastItemByIdAsSingle(id: String): Single<NuovoOptional<ValtaLorAnalytics>> {
            // Same lookup as getLastItemById, emitted as a single value instead of an Observable.
            return Single.fromCallable {
                val nuovoDB = Nuovo.instance().database()!!
                val analytics = nuovoDB.valtaLorAnalyticsDao().getLastItemById(id)
                NuovoOptional(analytics)
            }
        }

        @Synchronized
        fun save(schedule: ValtaLorAnalytics?) {
            try {
                // Failures are logged and swallowed, so the caller gets no sign that nothing was
                // stored.
                Nuovo.instance().database()!!.valtaLorAnalyticsDao().insert(schedule)
            } catch (e: Exception) {
                AppLogger.logger.log("Exception while storing the ValtaLor analytics")
            }
        }
    }

    enum class Status {
        SCHEDULED,
        STARTED,
        INTERRUPTED,
        COMPLETED;
    }
}
