/*
 * Decides from the stored phase locking settings and the lock schedule whether the current time
 * falls in the first or second phase window around a lock date, and applies the matching phase
 * lock. checkForPhaseLock and isBetweenPhaseLock follow the same path. Each reads the settings and
 * takes the ALS from ValtaLorManager.computeLockDate. getLockDateForPhaseLocking then picks
 * between the ALS and the NLD. Last, the first-phase window is tested before the second, each
 * gated by isAllowedByOnlineFlags. Phase lock progress is stored in PhaseLockAnalytics under ids
 * from buildPhaseLockId with phase orders 3 and 4. Those records stop repeat locking and steer
 * later date choices. updateLastPhaseLockStatus hands the final status write to
 * PhaseLockStatusSubscriber on an io thread.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import app.checkin.DeviceStateManager
import app.core.SetupGate
import app.core.TimeFormatter
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.ValtaLorAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import valtalor.ValtaLorManager
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Phase Locking Flow:
 * ------------------------------------------------
 * 1. Phase locking applies only when the phase lock type is 2.
 * 2. The phase lock mode defines the phase timings, either start before or start on.
 * 3. With start before, both phases are counted back from the lock date; with start on, the first
 * phase starts on the lock date and the second phase starts at the end of the first phase.
 * 4. If the current time is within the first phase, the first phase lock is applied; within the
 * second phase, the second phase lock is applied.
 */

object PhaseLockManager {

    /**
     * Phase numbers 1 and 2. checkForPhaseLock and the analytics ids use 3 for the first phase and
     * 4 for the second instead.
     */
    interface PhaseTypeConstants {

        companion object {
            const val PHASE_ONE = 1
            const val PHASE_TWO = 2
        }
    }

    /**
     * Values compared against phaseLockMode. isBetweenSecondPhaseLock matches the same numbers as
     * the literals 1 and 2, so changing them here means changing that when block too.
     */
    interface LockModeConstants {
        companion object {
            const val START_BEFORE = 1
            const val START_ON = 2
        }
    }

    /**
     * True only when the settings load and phaseLockType is 2. Null settings or any exception
     * while reading them gives false, so a caller cannot tell a failure from phase locking not
     * being configured.
     */
    val isPhaseLockingApplied: Boolean
        get() {
            try {
                val pls = PhaseLockingSettings.getSettingsOnCallingThread()
                if (pls != null && pls.phaseLockType == 2) {
                    return true
                }
            } catch (e: Exception) {
                AppLogger.logger.log("EXP while isPhaseLockingApplied - %s", e.localizedMessage)
            }

            return false
        }

    /**
     * Applies the phase lock when the current time is within phase one or phase two of the lock date.
     */
    fun checkForPhaseLock(localData: ValtaLor, syncSettings: SyncSettings): Boolean {
        // Returns true whenever the time is inside an allowed phase window, even when
        // phaseLockDeviceIfNotAlreadyAndSyncStatus then skips locking (already applied, no token,
        // setup gate closed). Any exception gives false.
        try {
            val phaseLockingSettings = PhaseLockingSettings.getSettingsOnCallingThread()

            if (phaseLockingSettings != null && phaseLockingSettings.phaseLockType == 2) {
                // The raw ALS is kept separately because isAllowedByOnlineFlags compares the
                // chosen date with it to learn whether the NLD replaced it.
                val actualLockDate = ValtaLorManager.computeLockDate(localData, true)
                var finalActualLockDate = getLockDateForPhaseLocking(localData, phaseLockingSettings, actualLockDate)
                finalActualLockDate?.let {

                    try {
                        // The formatter is only for the log, and any failure in it is swallowed so
                        // it cannot stop the lock decision.
                        val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                        AppLogger.logger.log("phase : final actual date - %s", sdf.format(it.time))
                    } catch (ex: Exception) {
                        // do nothing
                    }

                    // Phase one is tested first. Take start before, phaseOneDays 5, phaseTwoDays 2
                    // and a lock at midnight on day 10. Phase one covers day 5 to day 8 and phase
                    // two covers day 8 to day 10. Both bounds are strict, so the shared instant at
                    // day 8 matches neither window.
                    if (isBetweenPhaseOneLock(phaseLockingSettings, it, localData) && isAllowedByOnlineFlags(localData, actualLockDate, it)) {
                        // 3 marks the first phase and 4 the second. The same numbers become the
                        // suffix of the analytics id.
                        phaseLockDeviceIfNotAlreadyAndSyncStatus(3, phaseLockingSettings, syncSettings, it, localData)
                        return true
                    } else if (isBetweenSecondPhaseLock(phaseLockingSettings, it, localData) && isAllowedByOnlineFlags(localData, actualLockDate, it)) {
                        phaseLockDeviceIfNotAlreadyAndSyncStatus(4, phaseLockingSettings, syncSettings, it, localData)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.log("EXP while checkForPhaseLock - %s", e.localizedMessage)
        }

        return false
    }

    fun isBetweenPhaseLock(localData: ValtaLor): Boolean {
        // Runs the same window test as checkForPhaseLock without locking the device;
        // PhaseLockStatusSubscriber uses it. It can still add a ValtaLor analytics record through
        // getLockDateForPhaseLocking.
        try {
            val phaseLockingSettings = PhaseLockingSettings.getSettingsOnCallingThread()

            if (phaseLockingSettings != null && phaseLockingSettings.phaseLockType == 2) {
                val actualLockDate = ValtaLorManager.computeLockDate(localData, true)
                val finalActualLockDate = getLockDateForPhaseLocking(localData, phaseLockingSettings, actualLockDate)
                finalActualLockDate?.let {
                    if (isBetweenPhaseOneLock(phaseLockingSettings, it, localData) && isAllowedByOnlineFlags(localData, actualLockDate, it)) {
                        return true
                    } else if (isBetweenSecondPhaseLock(phaseLockingSettings, it, localData) && isAllowedByOnlineFlags(localData, actualLockDate, it)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logger.log("EXP while isBetweenPhaseLock - %s", e.localizedMessage)
        }

        return false
    }

    /**
     * Phase lock is not allowed when the final lock date is the ALS date itself and the schedule's
     * online/offline flags do not require locking.
     */
    private fun isAllowedByOnlineFlags(valtaLor: ValtaLor, actualLockDate: Calendar?, finalActualLockDate: Calendar): Boolean {
        // compareTo is 0 only when both calendars hold the same instant, which happens when
        // getLockDateForPhaseLocking kept the ALS. Once the NLD was chosen, the online/offline
        // flags are not consulted and the lock is allowed.
        if (actualLockDate != null && finalActualLockDate.compareTo(actualLockDate) == 0) {
            if (!ValtaLorManager.isLockRequired(valtaLor)) {
                AppLogger.logger.log("phase : We found that ALS is a lock date but online/offlline flags are not allowed to phase lock")
                return false
            }
        }

        return true
    }

    /**
     * Decides the lock date used for phase locking: if only one of ALS and NLD is in the current month,
     * that one is used, otherwise [choosePhaseLockDate] decides. The NLD is also used when the ALS and
     * the NLD fall within one phase lock period.
     */
    @Synchronized
    fun getLockDateForPhaseLocking(valtaLor: ValtaLor?, phaseLockingSettings: PhaseLockingSettings?, actualLockDate: Calendar?): Calendar? {
        // @Synchronized locks on the PhaseLockManager object. Two callers of this method therefore
        // cannot interleave the analytics lookup and save below and both add a completed record.
        if (valtaLor == null || phaseLockingSettings == null) {
            return null
        }

        var nextLockDate: Calendar? = null

        var finalActualDate: Calendar? = actualLockDate

        try {
            // -1 means there is no NLD, and the next check then returns the ALS unchanged.
            if (valtaLor.nextLockDateInMillis() != -1L) {
                nextLockDate = Calendar.getInstance()
                nextLockDate.timeInMillis = valtaLor.nextLockDateInMillis()
            }

            if (actualLockDate == null || nextLockDate == null) {
                // With only one date known, that date is used directly. With neither, the result
                // is null. No analytics are written on this path.
                return actualLockDate ?: nextLockDate
            }

            // Prefer the date that is in the current month when the other one is not
            if (TimeFormatter.isSameMonth(actualLockDate.timeInMillis)) {
                // Example: the ALS falls on the 20th of this month and the NLD early next month.
                // The ALS is returned before choosePhaseLockDate or the mode windows are
                // consulted.
                if (!TimeFormatter.isSameMonth(nextLockDate.timeInMillis)) {
                    AppLogger.logger.log("phase : found NLD is not in current month so consider ALS for phase locking")
                    return finalActualDate
                }
            }

            // This is the mirror case. When both dates, or neither, fall in the current month, the
            // decision moves on to choosePhaseLockDate and the mode windows.
            if (TimeFormatter.isSameMonth(nextLockDate.timeInMillis)) {
                if (!TimeFormatter.isSameMonth(actualLockDate.timeInMillis)) {
                    AppLogger.logger.log("phase : found ALS is not in current month so consider NLD for phase locking")
                    return nextLockDate
                }
            }

            finalActualDate = choosePhaseLockDate(actualLockDate, nextLockDate)

            // A failure inside this block is logged and keeps the date from choosePhaseLockDate. A
            // failure before it reaches the outer catch and returns null.
            try {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")

                    AppLogger.logger.log("phase : als %s nld %s - final actual date - %s",
                            sdf.format(finalActualDate!!.time),
                            sdf.format(nextLockDate.time),
                            sdf.format(finalActualDate.time))
                } catch (ignore: Exception) {
                    AppLogger.logger.log("exp while print phase lock dates - %s", ignore.localizedMessage)
                }

                // Either branch can override the choice with the NLD and leave a COMPLETED
                // ValtaLor analytics record for the ALS date.
                if (phaseLockingSettings.phaseLockMode == LockModeConstants.START_BEFORE) {
                    val totalDays = phaseLockingSettings.phaseOneDays
                    val nldBeforeHours = Calendar.getInstance()
                    nldBeforeHours.timeInMillis = nextLockDate.timeInMillis
                    nldBeforeHours.set(Calendar.HOUR_OF_DAY, -(totalDays * 24))

                    // if the ALS lies within the phase period before the NLD then consider NLD
                    if (actualLockDate.after(nldBeforeHours) && actualLockDate.before(nextLockDate)) {
                        // mark the ALS lock as completed in analytics
                        val id = ValtaLorManager.buildDateId(actualLockDate.timeInMillis)
                        var valtaLorAnalytics: ValtaLorAnalytics? = null
                        if (id != null) {
                            valtaLorAnalytics = ValtaLorAnalytics.getLastItemByIdOnSameThread(id)
                        }
                        // An existing record for the ALS id is left untouched whatever its status.
                        // Only a missing one is created, as COMPLETED with the current time.
                        if (valtaLorAnalytics == null) {
                            // add a completed entry if none exists yet
                            ValtaLorAnalytics.save(ValtaLorAnalytics(ValtaLorManager.buildDateId(actualLockDate.timeInMillis),
                                    valtaLor.name, System.currentTimeMillis(), ValtaLorAnalytics.Status.COMPLETED.ordinal))
                        }
                        // The NLD wins here even if choosePhaseLockDate had picked the ALS.
                        finalActualDate = nextLockDate
                    }
                } else if (phaseLockingSettings.phaseLockMode == LockModeConstants.START_ON) {
                    // Start on places both phases after the lock date. The overlap window is
                    // therefore phaseOneDays plus phaseTwoDays, e.g. 5 + 2 = 7 days after the ALS.
                    val totalDays = phaseLockingSettings.phaseOneDays + phaseLockingSettings.phaseTwoDays
                    val actualLockDatePlusHours = Calendar.getInstance()
                    actualLockDatePlusHours.timeInMillis = actualLockDate.timeInMillis
                    actualLockDatePlusHours.set(Calendar.HOUR_OF_DAY, totalDays * 24)

                    // if the NLD lies within the phase period after the ALS then consider NLD
                    if (nextLockDate.after(actualLockDate) && nextLockDate.before(actualLockDatePlusHours)) {
                        // mark the ALS lock as completed in analytics
                        val id = ValtaLorManager.buildDateId(actualLockDate.timeInMillis)
                        var valtaLorAnalytics: ValtaLorAnalytics? = null
                        if (id != null) {
                            valtaLorAnalytics = ValtaLorAnalytics.getLastItemByIdOnSameThread(id)
                        }
                        if (valtaLorAnalytics == null) {
                            // add a completed entry if none exists yet
                            ValtaLorAnalytics.save(ValtaLorAnalytics(ValtaLorManager.buildDateId(actualLockDate.timeInMillis),
                                    valtaLor.name, System.currentTimeMillis(), ValtaLorAnalytics.Status.COMPLETED.ordinal))
                        }
                        finalActualDate = nextLockDate
                    }
                }
            } catch (e: Exception) {
                AppLogger.logger.log("EXP while getLockDateForPhaseLocking - %s", e.localizedMessage)
            }
        } catch (e: Exception) {
            AppLogger.logger.log("EXP while getLockDateForPhaseLocking - %s", e.localizedMessage)
            // A null result makes checkForPhaseLock and isBetweenPhaseLock return false.
            return null
        }

        return finalActualDate
    }

    /**
     * Returns the ALS date if it is before the NLD and its phase two lock was neither interrupted nor
     * completed, otherwise the NLD.
     */
    fun choosePhaseLockDate(actualLockDate: Calendar?, nextLockDate: Calendar?): Calendar? {
        // Throws if actualLockDate is null. A null nextLockDate makes before return false, so null
        // is returned.
        if (actualLockDate!!.before(nextLockDate)) {
            // Looks up the second-phase record (order 4) for the ALS. An INTERRUPTED or COMPLETED
            // second phase means the ALS phases have ended, so the NLD is taken. No record, or a
            // STARTED one, keeps the ALS.
            val phaseLockAnalytics = PhaseLockAnalytics.getItemByIdOnSameThread(buildPhaseLockId(actualLockDate.timeInMillis, 4))
            if (phaseLockAnalytics != null && (phaseLockAnalytics.phaseLockAnalyticsStatus == PhaseLockAnalytics.Status.INTERRUPTED.ordinal || phaseLockAnalytics.phaseLockAnalyticsStatus == PhaseLockAnalytics.Status.COMPLETED.ordinal)) {
                return nextLockDate
            }

            return actualLockDate
        }

        // When the ALS is not strictly earlier, being later or the same instant, the NLD is used.
        return nextLockDate
    }

    fun updateLastPhaseLockStatus(status: Int, updateSchedule: Boolean) {
        // Loads the settings off the calling thread. The subscriber writes status onto the most
        // recent PhaseLockAnalytics row. With updateSchedule, and while still inside a phase
        // window, it first marks the chosen lock date COMPLETED in ValtaLor analytics. A null from
        // load() means nothing runs.
        PhaseLockingSettings.load()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(Schedulers.io())
                ?.subscribe(PhaseLockStatusSubscriber(updateSchedule, this, status))
    }

    fun phaseLockDeviceIfNotAlreadyAndSyncStatus(phaseType: Int, phaseLockingSettings: PhaseLockingSettings,
                                                 settings: SyncSettings?, actualLockDate: Calendar, localData: ValtaLor) {
        // The guards run in this order, each returning silently: no settings, no auth token or
        // closed setup gate, an analytics record past STARTED, a first-phase request on a device
        // already locked further, and a second phase after an interrupted first.
        if (settings == null)
            return

        try {
            if (!DeviceAuthToken.hasToken() || !SetupGate.helper.isOpen()) {
                return
            }

            val phaseLockId = buildPhaseLockId(actualLockDate.timeInMillis, phaseType)

            // Skip if this phase lock was already applied
            val phaseLockAnalytics = PhaseLockAnalytics.getItemByIdOnSameThread(phaseLockId)
            // Statuses are compared by enum ordinal, so any status declared after STARTED blocks a
            // repeat. A STARTED record lets locking proceed and is saved again as it is below.
            if (phaseLockAnalytics != null && phaseLockAnalytics.phaseLockAnalyticsStatus > PhaseLockAnalytics.Status.STARTED.ordinal) {
                AppLogger.logger.log("we already applied phase lock for id - %s", phaseLockId)
                return
            }

            // A first-phase request never moves a device that is already in the second phase or
            // fully locked back to phase one.
            if (phaseType == 3 &&
                    (settings.isPhaseTwoLocked || settings.isLocked)) {
                return
            }

            // If the phase one lock was INTERRUPTED then don't lock the device in phase two
            if (phaseType == 4) {
                // The phase one record shares the lock date, so only its suffix differs: 3 instead
                // of 4.
                val phaseOneLockId = buildPhaseLockId(actualLockDate.timeInMillis, 3)
                val phaseOneLockItem =
                        PhaseLockAnalytics.getItemByIdOnSameThread(phaseOneLockId)
                if (phaseOneLockItem != null && phaseOneLockItem.phaseLockAnalyticsStatus == PhaseLockAnalytics.Status.INTERRUPTED.ordinal) {
                    return
                }
            }
            // Lock only if the device is not already locked
            if (!settings.isLocked && !settings.isLockedInPhase(phaseType)) {
                AppLogger.logger.log("FNL: lock : Locking device in phase level - %s", phaseType)

                // The state and reason are saved before the phase policies are applied. The
                // analytics record is written only after them, so an exception while applying
                // policies is caught below and leaves no record written.
                settings.setState(phaseType)

                if (phaseType == 3) {
                    settings.reason = LockEvent.PHASE_ONE_LOCK.tag
                    SyncSettings.save(settings)
                    DevicePolicyController.applyPhaseOnePolicies(settings)
                    // A STARTED record found above is saved back unchanged; otherwise a new record
                    // begins with the current time.
                    PhaseLockAnalytics.save(phaseLockAnalytics ?: PhaseLockAnalytics(phaseLockId, System.currentTimeMillis(), PhaseLockAnalytics.Status.STARTED.ordinal))
                    // Both branches then cancel pings, reload the device state asynchronously and
                    // queue a SyncSettingsWorker job carrying the phase type and the reason tag.
                    PingManager.cancelPing()
                    DeviceStateManager.loadSettingsAsync()
                    SyncSettingsWorker.enqueue(3, LockEvent.PHASE_ONE_LOCK.tag)
                } else if (phaseType == 4) {
                    val event = LockEvent.PHASE_TWO_LOCK
                    settings.reason = event.tag
                    SyncSettings.save(settings)
                    DevicePolicyController.applyPhaseTwoPolicies(settings)
                    PhaseLockAnalytics.save(phaseLockAnalytics ?: PhaseLockAnalytics(phaseLockId, System.currentTimeMillis(), PhaseLockAnalytics.Status.STARTED.ordinal))
                    PingManager.cancelPing()
                    DeviceStateManager.loadSettingsAsync()
                    SyncSettingsWorker.enqueue(4, event.tag)
                }
            } else {
                AppLogger.logger.log("FNL: lock : Not Locking device in phase because already locked in phase - %s", phaseType)
            }
        } catch (exp: Exception) {
            AppLogger.logger.log("EXP while phaseLockDeviceIfNotAlreadyAndSyncStatus - %s", exp.localizedMessage)
        }

    }

    fun scheduleLockAlarm(lockType: Int) {
        // Passes the lock type straight through to ValtaLorAlarm.scheduleAfter.
        ValtaLorAlarm.scheduleAfter(lockType)
    }

    /**
     * Start before: second phase runs from phase two days before the lock date until the lock date.
     * Start on: second phase starts when the first phase ends and lasts phase two days.
     */
    private fun isBetweenSecondPhaseLock(phaseLockingSettings: PhaseLockingSettings, actualLockDate: Calendar, valtaLor: ValtaLor): Boolean {
        // Both modes use strict after/before, so the start and end instants themselves are outside
        // the window. Take start on, phaseOneDays 5, phaseTwoDays 2 and a lock at midnight on day
        // 10: phase two runs from day 15 to day 17. Any exception, logging included, returns
        // false.
        try {
            val firstPhaseDayCount = phaseLockingSettings.phaseOneDays
            val secondPhaseDayCount = phaseLockingSettings.phaseTwoDays

            when (phaseLockingSettings.phaseLockMode) {
                1 -> {
                    // second phase ends on the lock date
                    val startDate = Calendar.getInstance()
                    startDate.timeInMillis = actualLockDate.timeInMillis
                    // add moves the instant back in 24-hour steps and crosses month borders as
                    // needed.
                    startDate.add(Calendar.HOUR_OF_DAY, -(secondPhaseDayCount * 24))

                    val endDate = Calendar.getInstance()
                    endDate.timeInMillis = actualLockDate.timeInMillis

                    val currentHour = Calendar.getInstance()

                    val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                    AppLogger.logger.log("isBetweenSecondPhaseLock # START_BEFORE - actual lock date - %s, phase two start - %s, phase two end - %s, current date - %s",
                            sdf.format(actualLockDate.time),
                            sdf.format(startDate.time),
                            sdf.format(endDate.time),
                            sdf.format(currentHour.time))

                    // isAlsAlreadyApplied must also hold. Despite its name, it is true when no ALS
                    // application is recorded at or after this lock date.
                    if (currentHour.after(startDate) && currentHour.before(endDate) && isAlsAlreadyApplied(valtaLor, actualLockDate)) {
                        AppLogger.logger.log("isBetweenSecondPhaseLock # START_BEFORE - %s", true)
                        return true
                    }
                }

                2 -> {
                    // second phase starts when the first phase, counted from the lock date, ends
                    val firstPhaseEndDate = Calendar.getInstance()
                    firstPhaseEndDate.timeInMillis = actualLockDate.timeInMillis
                    // Phase two begins exactly where phase one ends, with no gap.
                    firstPhaseEndDate.add(Calendar.HOUR_OF_DAY, (firstPhaseDayCount * 24))

                    val secondPhaseStartDate = Calendar.getInstance()
                    secondPhaseStartDate.timeInMillis = firstPhaseEndDate.timeInMillis

                    var secondPhaseEndDate = Calendar.getInstance()
                    secondPhaseEndDate.timeInMillis = secondPhaseStartDate.timeInMillis
                    secondPhaseEndDate.add(Calendar.HOUR_OF_DAY, (secondPhaseDayCount * 24))

                    val currentDate = Calendar.getInstance()

                    val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                    AppLogger.logger.log("isBetweenSecondPhaseLock # START_ON - actual lock date - %s, phase two start - %s, phase two end - %s, current date - %s",
                            sdf.format(actualLockDate.time),
                            sdf.format(secondPhaseStartDate.time),
                            sdf.format(secondPhaseEndDate.time),
                            sdf.format(currentDate.time))

                    if (currentDate.after(secondPhaseStartDate) && currentDate.before(secondPhaseEndDate) && isAlsAlreadyApplied(valtaLor, actualLockDate)) {
                        AppLogger.logger.log("isBetweenSecondPhaseLock # START_ON - %s", true)
                        return true
                    }
                }
            }
        } catch (ignore: Exception) {
            // do nothing
        }

        return false
    }

    /**
     * Builds the phase lock analytics id in the form {day}_{month}_{year}_{phaseOrder}.
     */
    fun buildPhaseLockId(timeInMillis: Long, phaseOrder: Int): String {
        // Example: day 7 of January with phase order 4 gives 7_Jan_, then the year, then _4, under
        // an English default locale.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        // The month part is the short name in the device default locale. Ids written under one
        // locale will not match lookups made under another.
        return Integer.toString(calendar.get(Calendar.DATE)) + "_" + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "_" + calendar.get(Calendar.YEAR) + "_" + phaseOrder
    }

    /**
     * Start before: first phase runs from phase one days before the lock date until the second phase starts.
     * Start on: first phase starts on the lock date and lasts phase one days.
     */
    private fun isBetweenPhaseOneLock(phaseLockingSettings: PhaseLockingSettings, actualLockDate: Calendar, valtaLor: ValtaLor): Boolean {
        // Start before: phase one runs from phaseOneDays before the lock date to phaseTwoDays
        // before it, where phase two takes over. With 5 and 2 days and a lock at midnight on day
        // 10, that is day 5 to day 8.
        try {
            val firstPhaseDayCount = phaseLockingSettings.phaseOneDays
            val secondPhaseDayCount = phaseLockingSettings.phaseTwoDays

            if (phaseLockingSettings.phaseLockMode == LockModeConstants.START_BEFORE) {
                val startDate = Calendar.getInstance()
                startDate.timeInMillis = actualLockDate.timeInMillis
                startDate.add(Calendar.HOUR_OF_DAY, -(firstPhaseDayCount * 24))

                val endDate = Calendar.getInstance()
                endDate.timeInMillis = startDate.timeInMillis
                // If phaseTwoDays exceeds phaseOneDays, this end falls before the start and no
                // time matches.
                endDate.add(Calendar.HOUR_OF_DAY, (firstPhaseDayCount - secondPhaseDayCount) * 24)

                val currentHour = Calendar.getInstance()

                val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                AppLogger.logger.log("isBetweenPhaseOneLock # START_BEFORE - actual lock date - %s, phase one start - %s, phase one end - %s, current date - %s",
                        sdf.format(actualLockDate.time),
                        sdf.format(startDate.time),
                        sdf.format(endDate.time),
                        sdf.format(currentHour.time))

                if (currentHour.after(startDate) && currentHour.before(endDate) && isAlsAlreadyApplied(valtaLor, actualLockDate)) {
                    AppLogger.logger.log("isBetweenPhaseOneLock # START_BEFORE - %s", true)
                    return true
                }
            } else if (phaseLockingSettings.phaseLockMode == LockModeConstants.START_ON) {
                // Start on: phase one begins at the lock date itself, so with 5 days and a lock on
                // day 10 it covers day 10 to day 15, excluding both ends.
                val startDate = Calendar.getInstance()
                startDate.timeInMillis = actualLockDate.timeInMillis

                val endDate = Calendar.getInstance()
                endDate.timeInMillis = startDate.timeInMillis
                endDate.add(Calendar.HOUR_OF_DAY, (firstPhaseDayCount) * 24)

                val currentHour = Calendar.getInstance()

                val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                AppLogger.logger.log("isBetweenPhaseOneLock # START_ON - actual lock date - %s, phase one start - %s, phase one end - %s, current date - %s",
                        sdf.format(actualLockDate.time),
                        sdf.format(startDate.time),
                        sdf.format(endDate.time),
                        sdf.format(currentHour.time))

                if (currentHour.after(startDate) && currentHour.before(endDate) && isAlsAlreadyApplied(valtaLor, actualLockDate)) {
                    AppLogger.logger.log("isBetweenPhaseOneLock # START_ON - %s", true)
                    return true
                }
            }
        } catch (ignore: Exception) {
            // do nothing
        }

        return false
    }

    // Returns false when the ALS was already applied at or after the given lock date
    private fun isAlsAlreadyApplied(valtaLor: ValtaLor, actualLockDate: Calendar): Boolean {
        // Returns true, letting the phase checks proceed, whenever lockDate is -1 or lockDates is
        // null or empty.
        val lockDates = valtaLor.lockDates

        if (valtaLor.lockDate != -1 && lockDates != null && lockDates.isNotEmpty()) {
            // With no stored applied time the current time is used, so a lock date already in the
            // past gives false.
            val alsAppliedTime = SecurePreferences.getLong("key_als_applied_time", System.currentTimeMillis())
            if (alsAppliedTime >= actualLockDate.timeInMillis) {
                return false
            }
        }

        return true
    }
}
