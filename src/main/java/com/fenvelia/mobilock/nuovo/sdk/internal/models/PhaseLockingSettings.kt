/*
 * A Room entity holding the phase-lock schedule settings as a single row, filled from JSON by
 * Gson. save first copies the id of the stored row onto the incoming object, so the insert reuses
 * that primary key instead of auto-generating a new one. load wraps the same one-row query in an
 * rx Observable that runs only when subscribed. getSettingsOnCallingThread runs it immediately.
 * Every helper turns database errors into null or a logged warning.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import rx.Observable

/**
 * Model class to store the various phase locking settings
 */
@Entity(tableName = "phase_locking_settings")
class PhaseLockingSettings() {
    /**
     * The single row is always read as the first row, by both load and getSettingsOnCallingThread.
     */
    @NonNull
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    @JvmField
    var mId: Long = 0

    /**
     * The -1 defaults, and 0 for the day counts, remain when the JSON omits the field.
     */
    @SerializedName("lock_schedule_mode")
    @ColumnInfo(name = PHASE_LOCK_MODE)
    @JvmField
    var mPhaseLockMode = -1

    @SerializedName("lock_schedule_type")
    @ColumnInfo(name = PHASE_LOCK_TYPE)
    @JvmField
    var mPhaseLockType = -1

    @SerializedName("phase_one")
    @ColumnInfo(name = PHASE_ONE_DAYS)
    @JvmField
    var mPhaseOneDays = 0

    @SerializedName("phase_two")
    @ColumnInfo(name = PHASE_TWO_DAYS)
    @JvmField
    var mPhaseTwoDays = 0

    @SerializedName("apps")
    @Ignore
    @JvmField
    var mApps: List<PhaseLockApps>? = null

    /**
     * Defaults to true when the JSON has no skip_on_lock key.
     */
    @SerializedName(SKIP_ON_LOCK)
    @ColumnInfo(name = SKIP_ON_LOCK)
    @JvmField
    var mSkipOnAdminLock = true

    val apps: List<PhaseLockApps>?
        get() = mApps

    val phaseLockMode: Int
        get() = mPhaseLockMode

    val phaseLockType: Int
        get() = mPhaseLockType

    val phaseOneDays: Int
        get() = mPhaseOneDays

    val phaseTwoDays: Int
        get() = mPhaseTwoDays

    val isSkipOnAdminLock: Boolean
        get() = mSkipOnAdminLock

    companion object {
        const val SKIP_ON_LOCK = "skip_on_lock"
        const val PHASE_LOCK_MODE = "phase_lock_mode"
        const val PHASE_LOCK_TYPE = "phase_lock_type"
        const val PHASE_ONE_DAYS = "phase_one_days"
        const val PHASE_TWO_DAYS = "phase_two_days"
        const val ID = "id"

        @Synchronized
        fun load(): Observable<PhaseLockingSettings?> =
            Observable.fromCallable {
                try {
                    Nuovo.instance().database()!!.phaseLockingSettingsDao().getSettingsWithLimit(1)
                } catch (e: Exception) {
                    null
                }
            }

        @Synchronized
        fun save(phaseLockingSettings: PhaseLockingSettings) {
            try {
                // Copying the stored id makes a second save target the existing row's key. With no
                // stored row, mId keeps its current value.
                getSettingsOnCallingThread()?.let { phaseLockingSettings.mId = it.mId }
                Nuovo.instance().database()!!.phaseLockingSettingsDao()
                        .insertSettings(phaseLockingSettings)
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while storing the PhaseLockingSettings")
            }
        }

        fun clear() {
            try {
                Nuovo.instance().database()!!.phaseLockingSettingsDao().deleteAllSettings()
            } catch (exception: Exception) {
                AppLogger.Companion.w("Exception while deleting the PhaseLockingSettings")
            }
        }

        @Synchronized
        fun getSettingsOnCallingThread(): PhaseLockingSettings? =
            try {
                // Runs the same one-row query as load, but synchronously.
                Nuovo.instance().database()!!.phaseLockingSettingsDao().getSettingsWithLimit(1)
            } catch (e: Exception) {
                null
            }
    }
}
