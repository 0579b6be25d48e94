/*
 * Receives the loaded phase locking settings on an io thread and records the outcome of the latest
 * phase lock. The most recent PhaseLockAnalytics row gets the status passed in by
 * PhaseLockManager.updateLastPhaseLockStatus. When updateSchedule is set and the device is still
 * inside a phase window, the subscriber first resolves which lock date phase locking used and
 * marks it COMPLETED in ValtaLor analytics. Nothing is written when the settings are null or the
 * table has no last row.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings
import valtalor.ValtaLorManager
import rx.Subscriber
import java.util.Calendar

/**
 * manager is the PhaseLockManager object itself, passed in by updateLastPhaseLockStatus.
 */
class PhaseLockStatusSubscriber(
        private val updateSchedule: Boolean,
        private val manager: PhaseLockManager,
        private val status: Int
) : Subscriber<PhaseLockingSettings>() {
    override fun onCompleted() {

    }

    /**
     * An error while loading the settings ends here, with no logging and no status write.
     */
    override fun onError(e: Throwable) {

    }

    /**
     * The ValtaLor analytics step runs before the status write, and its exceptions are caught and
     * logged. A failure there never stops lastItem from being updated.
     */
    override fun onNext(settings: PhaseLockingSettings?) {
        if (settings != null) {

            val lastItem = PhaseLockAnalytics.getLastItemFromTable()
            if (lastItem != null) {
                if (updateSchedule) {
                    try {
                        val valtaLor = ValtaLor.loadOnSameThread()
                        if (valtaLor != null) {
                            // add completed status to the respective id
                            val isBetWeenLock = manager.isBetweenPhaseLock(valtaLor)
                            if (isBetWeenLock) {
                                val actualLockDate = ValtaLorManager.computeLockDate(valtaLor, true)
                                var nextLockDate: Calendar? =
                                    null
                                if (valtaLor.nextLockDateInMillis() != -1L) {
                                    nextLockDate = Calendar.getInstance()
                                    nextLockDate.timeInMillis = valtaLor.nextLockDateInMillis()
                                }

                                val lockDateForPL = manager.getLockDateForPhaseLocking(valtaLor, settings, actualLockDate)

                                if (lockDateForPL != null) {
                                    // The id stays empty when the chosen date matches neither the
                                    // ALS nor the NLD, and the analytics step is then skipped.
                                    var id: String? = ""
                                    // The ALS is checked first, so when the ALS and NLD are the
                                    // same instant, the ALS id format wins. The NLD id comes from
                                    // buildIdForType with the NEXT type.
                                    if (actualLockDate != null && actualLockDate.compareTo(lockDateForPL) == 0) {
                                        id = ValtaLorManager.buildDateId(lockDateForPL.timeInMillis)
                                    } else if (nextLockDate != null && nextLockDate.compareTo(lockDateForPL) == 0) {
                                        id = ValtaLorManager.buildIdForType(nextLockDate.timeInMillis, ValtaLorManager.LockDateType.NEXT)
                                    }

                                    if (!TextUtils.isEmpty(id)) {

                                        // add completed status for proper analytics
                                        var lockAnalytics: ValtaLorAnalytics? = null
                                        if (id != null) {
                                            lockAnalytics = ValtaLorAnalytics.getLastItemByIdOnSameThread(id)
                                        }
                                        // An existing COMPLETED record is left alone and keeps its
                                        // original time. Any other status is switched to COMPLETED
                                        // with the current time.
                                        if (lockAnalytics != null) {
                                            if (lockAnalytics.status != ValtaLorAnalytics.Status.COMPLETED.ordinal) {
                                                lockAnalytics.status = ValtaLorAnalytics.Status.COMPLETED.ordinal
                                                lockAnalytics.dateTime = System.currentTimeMillis()

                                                AppLogger.logger.log("phase: updating completed status for existing id -%s", lockAnalytics.uniqueId)
                                                ValtaLorAnalytics.save(lockAnalytics)
                                            }
                                        } else {
                                            AppLogger.logger.log("phase: updating completed status for new record for id - %s", id)
                                            ValtaLorAnalytics.save(ValtaLorAnalytics(id, valtaLor.name, System.currentTimeMillis(), ValtaLorAnalytics.Status.COMPLETED.ordinal))
                                        }
                                    }
                                }
                            }
                        }
                    } catch (exp: Exception) {
                        AppLogger.logger.logException(exp, "updateLastPhaseLockStatus Exception")
                    }
                }

                // Overwrites whichever row is last in the table, not a row looked up by id for the
                // current phase.
                lastItem.status = status
                PhaseLockAnalytics.save(lastItem)
            }
        }
    }
}
