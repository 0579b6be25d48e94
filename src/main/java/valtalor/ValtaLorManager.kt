package valtalor

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences as PreferenceStore
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.ValtaLorAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PhaseLockManager
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoOptional
import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.ConnectivityMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.LockEvent
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.SyncSettingsWorker
import app.checkin.DeviceStateManager
import app.core.SetupGate
import app.policy.DeviceAuthToken
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * ValtaLorManager is responsible for locking device for the configured
 * scheduled
 */
object ValtaLorManager {
    /**
     * This enum is used to hold different types of lock dates available
     */
    enum class LockDateType {
        /**
         * FIRST and NEXT select the FLD or NLD id suffix. AUTO appears only in log lines here.
         */
        FIRST, NEXT, AUTO
    }

    /**
     * Single thread scheduler exposed for lock schedule work
     */
    var scheduler: Scheduler = Schedulers.io()

    /**
     * The io scheduler is replaced with a single-thread pool, so work run on `scheduler` executes
     * one task at a time in submission order.
     */
    init {
        scheduler = Schedulers.from(Executors.newFixedThreadPool(1))
    }

    /**
     * Finds the lock day of the current month that applies now: a past lock day
     * which still needs a lock, today if it is a lock day, otherwise the nearest
     * upcoming lock day
     *
     * @param localData Pass the schedule details which contains lock date information
     * @return the applicable lock day of month or -1 if there is none
     */
    private fun findNearestLockDay(localData: ValtaLor): Int {
        var nearestLockDate = -1
        val lockedDates =
            parseLockDates(localData.lockDates)
        if (lockedDates != null && lockedDates.isNotEmpty()) {
            val pastLockDate = findPastLockDay(localData)
            if (pastLockDate != -1) {
                val now = Calendar.getInstance()
                var pastLockDateCalendar = Calendar.getInstance()
                pastLockDateCalendar[Calendar.DATE] = pastLockDate
                pastLockDateCalendar = applyLockTime(
                    pastLockDateCalendar,
                    localData.lockTime
                )
                if (localData.unlockAfter == -1) {
                    val idForPastLockDate =
                        buildDateId(pastLockDateCalendar.timeInMillis)
                    val alsForPastDate =
                        ValtaLorAnalytics.getLastItemByIdOnSameThread(idForPastLockDate!!)
                    // With nothing stored under key_als_applied_time, the default is the current
                    // time, which is already after the past lock moment. In that case this
                    // condition is false, and the past day is only returned once an applied time
                    // earlier than it has been saved.
                    if (now.after(pastLockDateCalendar) &&
                        PreferenceStore.getLong(
                            "key_als_applied_time",
                            System.currentTimeMillis()
                        ) < pastLockDateCalendar.timeInMillis &&
                        (alsForPastDate == null ||
                                alsForPastDate.status <= ValtaLorAnalytics.Status.STARTED.ordinal)
                    ) {
                        return pastLockDate
                    }
                } else {

                    //Unlock after has mentioned, So check pastLockDate + unlockAfter days are
                    // between now then apply lock
                    val nearestLockDateCal = Calendar.getInstance()
                    nearestLockDateCal.time = pastLockDateCalendar.time;
                    nearestLockDateCal.add(
                        Calendar.DATE,
                        localData.unlockAfter - 1
                    )
                    nearestLockDateCal[Calendar.HOUR_OF_DAY] = 23
                    nearestLockDateCal[Calendar.MINUTE] = 59
                    nearestLockDateCal[Calendar.SECOND] = 59
                    nearestLockDateCal[Calendar.MILLISECOND] = 999
                    if (now.after(pastLockDateCalendar) &&
                        now.before(nearestLockDateCal)
                    ) {
                        return pastLockDate
                    } else {
                        val busterHead1 =
                            buildDateId(pastLockDateCalendar.timeInMillis)
                        val als1 =
                            ValtaLorAnalytics.getLastItemByIdOnSameThread(busterHead1!!)
                        if (now.after(pastLockDateCalendar) &&
                            PreferenceStore.getLong(
                                "key_als_applied_time",
                                System.currentTimeMillis()
                            ) < pastLockDateCalendar.timeInMillis &&
                            (als1 == null ||
                                    als1.status <= ValtaLorAnalytics.Status.STARTED.ordinal)
                        ) {
                            return pastLockDate
                        }
                    }
                }
            }
            // Today is preferred over upcoming days, but only after a past day has been ruled out.
            val today = Calendar.getInstance().get(Calendar.DATE)
            //Checking for nearest lock date there is chance that we are schedulering for future
            // month
            for (lockDate in lockedDates) {
                if (today == lockDate) {
                    //Current day is schedule day, so it is the nearest date
                    return today
                }
            }
            //Otherwise take the closest lock day later in this month
            val upcomingDates = parseLockDates(localData.lockDates)
            var upcomingLockDay = -1
            if (upcomingDates != null && upcomingDates.isNotEmpty()) {
                val currentDay = Calendar.getInstance().get(Calendar.DATE)
                for (lockDate in upcomingDates) {
                    if (lockDate > currentDay) {
                        // This picks the smallest day strictly after today. Using <= lets
                        // duplicate entries resolve to the same day.
                        if (upcomingLockDay == -1 || lockDate <= upcomingLockDay) {
                            upcomingLockDay = lockDate
                        }
                    }
                }
            }
            if (upcomingLockDay != -1) {
                nearestLockDate = upcomingLockDay
            }
        }
        return nearestLockDate
    }

    /**
     * Gets the latest lock day of the current month that lies before today
     *
     * @param localData Pass the schedule details which contains lock date information
     * @return the latest past lock day or -1 if there is none
     */
    private fun findPastLockDay(localData: ValtaLor): Int {
        var pastLockDay = -1
        val lockedDates =
            parseLockDates(localData.lockDates)
        if (lockedDates != null && lockedDates.isNotEmpty()) {
            val today = Calendar.getInstance().get(Calendar.DATE)
            for (lockDate in lockedDates) {
                // Only days strictly before today count, and the latest one wins. For example,
                // lockDates 5 and 20 with today the 15th gives 5.
                if (today >= lockDate) { // Past lock day, today excluded below
                    if (lockDate < today) {
                        if (pastLockDay == -1 || lockDate >= pastLockDay) {
                            pastLockDay = lockDate
                        }
                    }
                }
            }
        }
        return pastLockDay
    }

    /**
     * Checks for the current day of the month and verifies that scheduler can
     * lock or not
     *
     * @param localData
     * Pass the schedule details which contains the current state of the
     * schedule
     * @return true if lock is required else false
     */
    private fun shouldLockNow(localData: ValtaLor): Boolean {
        val hasLockDate = isLockInEffect(localData)
        val shouldLockEvenOnline = localData.isLockEvenOnline
        val shouldLockOnlyOffline = localData.isLockOnlyOffline
        val isOnline = ConnectivityMonitor.isOnline()
        // && binds tighter than ||. A lock is needed when a date is in effect and either locking
        // online is allowed, or locking is offline-only and the device is offline.
        return hasLockDate && (shouldLockEvenOnline || shouldLockOnlyOffline && !isOnline)
    }

    /**
     * Returns if the lock requires to be done or not
     *
     * @param data
     * Pass the schedule information based on which the condition
     * check is made
     * @return returns true if the lock is required else false
     */
    fun isLockRequired(data: ValtaLor): Boolean {
        // This is the same online/offline rule as shouldLockNow without the date check, but it
        // uses the DeviceUtils connectivity check.
        return data.isLockEvenOnline || data.isLockOnlyOffline && !DeviceUtils.isNetworkConnected(Nuovo.instance().context())
    }

    /**
     * Gives an estimate if there needs to be an lock operation performed at a given point in time
     *
     * @param schedule
     * Provide required schedule info
     * @return True if scheduler should lock otherwise false
     */
    fun isLockInEffect(schedule: ValtaLor?): Boolean {
        //Check device should be locked based on lock dates and unlock after
        // configuration
        if (schedule != null) {
            val lockDateExists =
                schedule.lockDate != -1 || ((schedule.lockDates != null) && schedule.lockDates!!.isNotEmpty()) || schedule.isLockOnLastDayOfMonth
            //Considering that if user has mentioned any lock date then only we are
            // checking with unlock after either else return proceed with false
            if ((if (lockDateExists) true else false)) {
                if (schedule.unlockAfter != -1) {
                    val now = Calendar.getInstance()
                    //Its time to check schedule period is there
                    val scheduleFrom = Calendar.getInstance()
                    // forFnl = false may return the stored last-locked moment, so the window start
                    // follows an actual lock when there is one.
                    val computedDate = computeScheduledLockDate(schedule, false)
                    scheduleFrom.setTimeInMillis(computedDate.timeInMillis)

                    val scheduleUpto = Calendar.getInstance()
                    scheduleUpto.time = computedDate.time;
                    // The window spans unlockAfter calendar days inclusive of the lock day. For
                    // example, unlockAfter 1 ends at 23:59:59.999 of the lock day itself.
                    scheduleUpto.add(Calendar.DATE, schedule.unlockAfter - 1)
                    scheduleUpto[Calendar.HOUR_OF_DAY] = 23
                    scheduleUpto[Calendar.MINUTE] = 59
                    scheduleUpto[Calendar.SECOND] = 59
                    scheduleUpto[Calendar.MILLISECOND] = 999

                    val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                    AppLogger.i(
                        "FNL: Scheduled From %s to %s & Current date %s",
                        format.format(
                            scheduleFrom.getTime()
                        ), format.format(scheduleUpto.getTime()), format.format(now.time)
                    )
                    /**
                     * Lock and unlock scheduling is in effect so now its time to check
                     * various conditions before we lock
                     */
                    val alsOrigin = computeScheduledLockDate(schedule, true)
                    if (alsOrigin != null) {
                        // Inside the window, the lock applies only if the stored applied time
                        // predates the origin. A missing stored value defaults to now and does not
                        // predate it.
                        if ((now.after(scheduleFrom)) && (now.before(scheduleUpto))) {
                            val alsApplied = PreferenceStore.getLong(
                                "key_als_applied_time",
                                System.currentTimeMillis()
                            )
                            if (alsApplied < alsOrigin.timeInMillis
                            ) {
                                AppLogger.i("FNL: Current Date between Lock Scheduler")
                                // Each true result stores the moment it is based on under
                                // key_scheduled_lock_time, so this check writes to preferences.
                                PreferenceStore.putValue(
                                    "key_scheduled_lock_time",
                                    scheduleFrom.timeInMillis
                                )
                                return true
                            }
                        } //TODO Split condition to understand from logs that we are making what type of decision
                        /**
                         * Current date is greater than the scheduling date then
                         * Checking with the ALS for the current loop is not been started or so
                         */
                        if (now.after(scheduleFrom)) {
                            val alsApplied = PreferenceStore.getLong(
                                "key_als_applied_time",
                                System.currentTimeMillis()
                            )
                            if (alsApplied < alsOrigin.timeInMillis
                            ) {
                                val alsId =
                                    buildDateId(
                                        alsOrigin.timeInMillis
                                    )
                                val als =
                                    ValtaLorAnalytics.getLastItemByIdOnSameThread(alsId!!)
                                if (als == null) {
                                    AppLogger.i(
                                        "FNL: Current Date after Lock Scheduler but seems device was not locked by scheduler - %s",
                                        format.format(alsOrigin.time)
                                    )
                                    PreferenceStore.putValue(
                                        "key_scheduled_lock_time",
                                        scheduleFrom.getTimeInMillis()
                                    )
                                    return true
                                }
                            }
                        }
                        AppLogger.i("FNL: Current Date Not Between Lock Scheduler")
                    }
                } else {
                    // Without unlock-after, the window is the lock moment up to the end of that
                    // same day.
                    val now = Calendar.getInstance()
                    val scheduleDate = computeScheduledLockDate(schedule, false)

                    val end = Calendar.getInstance()
                    end.timeInMillis = scheduleDate.timeInMillis
                    end[Calendar.HOUR_OF_DAY] = 23
                    end[Calendar.MINUTE] = 59
                    end[Calendar.SECOND] = 59
                    end[Calendar.MILLISECOND] = 999

                    val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                    AppLogger.i(
                        "FNL: Scheduled for date time %s & Current date time %s",
                        format.format(
                            scheduleDate.getTime()
                        ), format.format(now.time)
                    )
                    if ((now.after(scheduleDate)) && (now.before(end))) {
                        AppLogger.i("FNL: Current Date time between Lock Scheduler")
                        PreferenceStore.putValue(
                            "key_scheduled_lock_time",
                            scheduleDate.getTimeInMillis()
                        )
                        return true
                    }
                    /**
                     * Just to ensure device gets locked if for some reason
                     * scheduler was not properly executed or listened ALS game of device
                     * was not started at all
                     */
                    val alsApplied = PreferenceStore.getLong(
                        "key_als_applied_time", 0
                    )
                    var als: ValtaLorAnalytics? = null
                    val alsId = buildDateId(scheduleDate.timeInMillis)
                    als = ValtaLorAnalytics.getLastItemByIdOnSameThread(alsId!!)
                    // After the lock moment, a lock is still owed only if the applied time
                    // predates it and no record exists for that day id.
                    if (now.after(scheduleDate) && PreferenceStore.getLong(
                            "key_als_applied_time",
                            System.currentTimeMillis()
                        ) < scheduleDate.timeInMillis
                    ) {
                        val busterHead =
                            buildDateId(
                                scheduleDate.timeInMillis
                            )
                        val als1 =
                            ValtaLorAnalytics.getLastItemByIdOnSameThread(busterHead!!)
                        if (als1 == null) {
                            AppLogger.i(
                                "FNL: Current Date time is after Lock Scheduler but seems device was not locked by Date time - %s",
                                format.format(scheduleDate.time)
                            )
                            PreferenceStore.putValue(
                                "key_scheduled_lock_time",
                                scheduleDate.getTimeInMillis()
                            )
                            return true
                        }
                    }
                    AppLogger.i("FNL: Current Date time not Between Lock Scheduler for today")
                }
            }
        }
        return false
    }

    /**
     * Returns true if schedule has been activated by user
     *
     * @param schedule
     * Info about scheduling is passed here
     * @return True if the schedule is going on otherwise false
     */
    fun isSchedulerActive(schedule: ValtaLor?): Boolean {
        var result = false
        // Either bound may be -1, which is taken as a millisecond value like any other. Any
        // exception results in false.
        if ((schedule != null) && (schedule.endSchedule != -1L || schedule.startSchedule != -1L)) {
            try {
                val scheduleFrom = Calendar.getInstance()
                scheduleFrom.setTimeInMillis(schedule.startSchedule)
                // The cycle starts at midnight of the start day and ends at 23:59:59 of the end
                // day plus unlockAfter days. For example, start on the 1st, end on the 20th with
                // unlockAfter 3 is active until the 23rd.
                scheduleFrom[Calendar.HOUR_OF_DAY] = 0
                scheduleFrom[Calendar.MINUTE] = 0
                scheduleFrom[Calendar.SECOND] = 0

                val scheduleUpto = Calendar.getInstance()
                scheduleUpto.setTimeInMillis(schedule.endSchedule)
                if (schedule.unlockAfter != -1) {
                    scheduleUpto.add(Calendar.DATE, schedule.unlockAfter)
                }
                scheduleUpto[Calendar.HOUR_OF_DAY] = 23
                scheduleUpto[Calendar.MINUTE] = 59
                scheduleUpto[Calendar.SECOND] = 59

                val now = Calendar.getInstance()
                now.setTimeInMillis(System.currentTimeMillis())

                val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
                AppLogger.i(
                    "FNL: Scheduler Cycle From %s, To %s, Today %s",
                    format.format(
                        scheduleFrom.time
                    ), format.format(scheduleUpto.time), format.format(now.time)
                )
                if ((now.after(scheduleFrom)) && (now.before(scheduleUpto))) {
                    AppLogger.i("FNL: The Scheduler is active")
                    result = true
                } else {
                    AppLogger.i("FNL: The Scheduler dates don't apply")
                }
            } catch (ignored: Exception) {
            }
        }
        return result
    }

    /**
     * Returns true if user has configured any lock date
     *
     * @param schedule
     * Required info for making condition check to be passed here
     * @return true if lock dates are present otherwise false
     */
    fun hasLockDates(schedule: ValtaLor?): Boolean {
        if (schedule == null) {
            return false
        }
        try {
            // Only first and next lock dates count here. lockDate and lockDates are not
            // considered.
            return schedule.nextLockDateInMillis() != -1L || schedule.firstLockDateInMillis() != -1L
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Check For First Lock Date
     *
     * @param schedule
     * Pass the initial condition information based on which lock
     * date is evaluated
     * @return True if today is either First lock date or Next Lock Date
     */
    fun isTodayLockDate(schedule: ValtaLor?): Boolean {
        if (schedule == null) {
            return false
        }
        try {
            // First lock date is checked before next lock date. A match on the first one returns
            // without looking at the next.
            if (schedule.firstLockDateInMillis() != -1L) {
                // Any true result here also writes key_scheduled_lock_time, so this check has a
                // side effect.
                if (isTodayDayOfMonth(schedule.firstLockDateInMillis())) {
                    AppLogger.i("FNL: Today is the First Lock Date")
                    PreferenceStore.putValue(
                        "key_scheduled_lock_time",
                        schedule.firstLockDateInMillis()
                    )
                    return true
                } else if (isLockDatePassed(
                        schedule.firstLockDateInMillis(),
                        LockDateType.FIRST
                    )
                ) {
                    AppLogger.i("FNL: Today is After the First Lock Date but we have not locked yet")
                    PreferenceStore.putValue(
                        "key_scheduled_lock_time",
                        schedule.firstLockDateInMillis()
                    )
                    return true
                }
            }
            if (schedule.nextLockDateInMillis() != -1L) {
                if (isTodayDayOfMonth(schedule.nextLockDateInMillis())) {
                    AppLogger.i("FNL: Today is the Next Lock Date")
                    PreferenceStore.putValue(
                        "key_scheduled_lock_time",
                        schedule.nextLockDateInMillis()
                    )
                    return true
                } else if (isLockDatePassed(
                        schedule.nextLockDateInMillis(),
                        LockDateType.NEXT
                    )
                ) {
                    AppLogger.i("FNL: Today is After the Next Lock Date but still need to log")
                    PreferenceStore.putValue(
                        "key_scheduled_lock_time",
                        schedule.nextLockDateInMillis()
                    )
                    return true
                }
            }
            AppLogger.i("FNL: Today was neither First Lock %d, Nor Next Lock %d", schedule.firstLockDateInMillis(), schedule.nextLockDateInMillis());
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Decides if an LockOperation should can be performed or not
     *
     * @param data
     * Need to pass on lock schedule information based on which the locking
     * condition would be evaluated
     * @return true when one of the condition is satisfied otherwise false
     * @see ValtaLorManager.isTodayLockDate
     *
     * @see ValtaLorManager.shouldLockNow
     */
    fun shouldLock(data: ValtaLor): Boolean {
        val shouldLock = shouldLockNow(data)
        val isLockDate = isTodayLockDate(data)
        val checkLockByLockDateFLN =
            PreferenceStore.getBoolean("locked_by_first_or_next_date", false)
        // locked_by_first_or_next_date keeps this true after a first/next lock until unlockDevice
        // or applySchedule(null) clears it.
        return shouldLock || isLockDate || checkLockByLockDateFLN
    }

    /**
     * Applies the given schedule on the device
     *
     * @param schedule
     * Info about the scheduling is passed here
     */
    fun applySchedule(schedule: ValtaLor?) {
        if (schedule != null) {
            /* First check for lock date is there or not based on the lock date decide
             * whether we need to allow adb or not
             */

            //Saving user chosen valtaLor for local purpose so could do some operation based on it
            ValtaLor.save(schedule)
            val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
            val alsApplied = PreferenceStore.getLong("key_als_applied_time", -1)
            AppLogger.i(
                "ALS : ALS applied date  - %s",
                if (alsApplied != -1L) format.format(Date(alsApplied)) else -1
            )
            // adb is allowed when any kind of lock date is configured. A schedule with none leaves
            // the adb setting as it was.
            if ((schedule.lockDate != -1) ||
                (schedule.firstLockDateInMillis() != -1L) ||
                (schedule.nextLockDateInMillis() != -1L) ||
                schedule.isLockOnLastDayOfMonth
            ) {
                DevicePolicyController.setAdbAllowed(true)
            }
            // The schedule is saved before the alarm is rescheduled, so the alarm sees the new
            // values.
            ValtaLorAlarm.scheduleNext()
        } else {
            // Clearing the schedule also resets the stored lock moment and the first/next flag, so
            // no later check resumes an old lock.
            DevicePolicyController.setAdbAllowed(false)
            PreferenceStore.putValue("last_locked_by_scheduled_lock_time", -1L)
            PreferenceStore.putValue("locked_by_first_or_next_date", false)
            ValtaLorAlarm.schedule()
            //Removing user chosen valtaLor for local purpose
            ValtaLor.clear()
        }
    }

    /**
     * Returns true if given lock date and present date is matching else return false
     *
     * @param lockDate
     * Required lock date to be checked , present date has to be from 12am to 11.59pm
     * @return true if lock date is same as today otherwise false
     */
    private fun isTodayDayOfMonth(lockDate: Long): Boolean {
        try {
            val data = Calendar.getInstance()
            data.timeInMillis = lockDate
            val now = Calendar.getInstance()
            now.setTimeInMillis(System.currentTimeMillis())

            val dataMonth = data[Calendar.MONTH]
            val dataDayOfMonth = data[Calendar.DAY_OF_MONTH]
            val todayDayOfMonth = now[Calendar.DAY_OF_MONTH]
            val todayMonth = now[Calendar.MONTH]
            val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
            AppLogger.i("FNL: Today %s, To Compare %s", format.format(now.time), format.format(data.time))
            //If today is after given date and given date to be equal to today then ok we can lock today
            if (todayDayOfMonth == dataDayOfMonth && todayMonth == dataMonth) {
                // On the matching day, this is true only after the lock moment. Earlier that day
                // it returns false.
                if (now.after(data)) {
                    return true
                }
            }
        } catch (ex: Exception) {
            AppLogger.e("Exception while deriving isTodayTheDayOfMonth", ex)
        }
        return false
    }

    /**
     * Returns the int values of the given lock dates, if there occurred any
     * error then returns empty array
     *
     * @param lockDates
     * Provide list of lock date in String format
     * @return the int values of the given lock dates, if there occurred any
     * error then returns empty array
     */
    private fun parseLockDates(lockDates: List<String>?): IntArray? {
        try {
            val ret: IntArray? =
                if (lockDates == null) null else IntArray(lockDates.size)
            run {
                var i = 0
                // A null list throws at !! and lands in the catch, so callers get an empty array,
                // never null. A single non-numeric entry also discards the whole list.
                val len = lockDates!!.size
                while (i < len) {
                    ret?.set(i, lockDates[i].toInt())
                    i++
                }
            }
            return ret
        } catch (ignored: Exception) {
        }
        return IntArray(0)
    }

    /**
     * Applying time provided along with calendar value
     *
     * @param calendar
     * Provide the time information on which we are setting the given
     * lock time
     * @param lockTime
     * Pass the lock time by user which needs to be applied on the
     * given calendar data
     * @return the calendar value with the applied lock time
     */
    private fun applyLockTime(
        calendar: Calendar,
        lockTime: String?
    ): Calendar {
        var hour = "0"
        var minute = "0"
        var offset = 0
        if (lockTime != null && !lockTime.isEmpty()) {
            val lockTimeSplit =
                lockTime.split(":").toTypedArray()
            if (lockTimeSplit.size == 2) {
                hour = lockTimeSplit[0]
                minute = lockTimeSplit[1]
                offset =
                    TimeZone.getDefault().getOffset(calendar.timeInMillis) / 1000 / 60
            }
        }


        // A non-numeric hour or minute throws NumberFormatException to the caller. Only the part
        // count is checked above.
        calendar[Calendar.HOUR_OF_DAY] = hour.toInt()
        calendar[Calendar.MINUTE] = minute.toInt()
        calendar[Calendar.SECOND] = 0
        // The default zone's offset in minutes is added on top of the parsed time. For example,
        // "09:30" with an offset of +330 minutes gives 09:00 + 30 + 330 min = 15:00 on the same
        // calendar date. When lockTime is missing or not exactly "HH:mm", the time is midnight
        // with no offset.
        calendar.add(Calendar.MINUTE, offset)
        return calendar
    }

    /**
     * Load lock schedule and set scheduler to next locor operation
     */
    fun loadAndSchedule() {
        ValtaLor.load()
            .subscribe(LocalLockDateObserver())
    }

    /**
     * Computes the lock date from the user set lock date and lock time
     *
     * @param currentSchedule Currently set lock schedule
     * @param forFnl When false, a stored scheduled lock time is preferred
     * @return calendar of the lock date or null if no lock date is configured
     */
    fun computeLockDate(
        currentSchedule: ValtaLor?,
        forFnl: Boolean
    ): Calendar? {
        // This is the nullable twin of computeScheduledLockDate. It returns null when no lock date
        // of any kind is configured, and otherwise follows the same fallbacks and overrides.
        if (currentSchedule == null) {
            return null
        }
        val lockDateExists =
            currentSchedule.lockDate != -1 || ((currentSchedule.lockDates != null) && currentSchedule.lockDates!!.isNotEmpty()) || currentSchedule.isLockOnLastDayOfMonth
        if ((if (lockDateExists) true else false)) {
            var calendar = Calendar.getInstance()
            var date = -1
            if (currentSchedule.isLockOnLastDayOfMonth && currentSchedule.lockDate == -1) {
                date = calendar.getActualMaximum(Calendar.DATE)
                calendar[Calendar.DATE] = date
            } else {
                if ((currentSchedule.lockDates != null) && currentSchedule.lockDates!!.isNotEmpty()) {
                    date = findNearestLockDay(currentSchedule)
                    if (date == -1) {
                        date = findMaxLockDay(currentSchedule)
                        AppLogger.i(
                            "phase ALS: Not found nearest lock date, so set MAX lock date of current month - %s as fallback",
                            date
                        )
                    }
                    if (date == -1) {
                        date = currentSchedule.lockDate
                        AppLogger.i(
                            "phase ALS: Not found nearest lock date, so set legacy lock date - %s as fallback",
                            date
                        )
                    }
                } else {
                    date = currentSchedule.lockDate
                }
                // Calendar from getInstance is lenient, so a day past this month's length rolls
                // into the next month. For example, day 31 in a 30-day month becomes the 1st of
                // the next month.
                calendar[Calendar.DATE] = date
            }
            val calendarTimeMillis =
                PreferenceStore.getLong("last_locked_by_scheduled_lock_time", -1)
            val isLockedDueToFirstNextDateEntry =
                PreferenceStore.getBoolean("locked_by_first_or_next_date", false)
            AppLogger.i(
                "phase FNL : Locked by Scheduler %d and isLockedDueToFirstNext %s",
                calendarTimeMillis,
                isLockedDueToFirstNextDateEntry
            )
            if ((calendarTimeMillis != -1L) && !isLockedDueToFirstNextDateEntry && !forFnl) {
                calendar.timeInMillis = calendarTimeMillis
            } else {
                calendar = applyLockTime(calendar, currentSchedule.lockTime)

                //Add logic here for not completed previous month loop and device was not performing lock by ALS
                val lastScheduledApplicableDate =
                    getLastMonthLockDate(currentSchedule)
                val lastAlsId =
                    buildDateId(lastScheduledApplicableDate.timeInMillis)
                val als = lastAlsId?.let { ValtaLorAnalytics.getLastItemByIdOnSameThread(it) }
                if ((als == null || als.status <= ValtaLorAnalytics.Status.STARTED.ordinal) &&
                    PreferenceStore.getLong(
                        "key_als_applied_time",
                        System.currentTimeMillis()
                    ) < lastScheduledApplicableDate.timeInMillis &&
                    findPastLockDay(currentSchedule) == -1
                ) {
                    //@Case : there is no past lock day for this month so last month's lock date is used
                    AppLogger.i(
                        "phase ALS: It seems device is not completed last lock scheduler from last month, so consider that date - %s",
                        SimpleDateFormat("yyyy-MM-dd hh:mm a").format(
                            lastScheduledApplicableDate.getTime()
                        )
                    )
                    calendar.timeInMillis = lastScheduledApplicableDate.timeInMillis
                }
            }
            return calendar
        }
        return null
    }

    /**
     * Check's date is already satisfy his date time and also nothing exists
     * locking device
     *
     * @param dateInMillis Pass any date in millis
     * @param lockDateType Mentioned if required to apply different lock logic for different lock dates
     * @return True if need to by lock date False as default
     */
    fun isLockDatePassed(
        dateInMillis: Long,
        lockDateType: LockDateType
    ): Boolean {
        try {
            val lockTarget = Calendar.getInstance()
            lockTarget.timeInMillis = dateInMillis
            val now = Calendar.getInstance()
            now.timeInMillis = System.currentTimeMillis()
            val format = SimpleDateFormat("yyyy-MM-dd hh:mm a")
            AppLogger
                .i("FNL: Today %s, To Compare %s", format.format(now.time), format.format(lockTarget.time))

            val diff = now.time
                .time - lockTarget.time
                .time
            AppLogger.i("FNL: Is Lock Date After Today True %s", diff)
            // Only moments strictly in the past count, and only when no record exists under the
            // FLD/NLD-suffixed id for that date and type.
            if (diff > 0) {
                val dateTarget = Calendar.getInstance()
                dateTarget.timeInMillis = dateInMillis
                val id = buildIdForType(dateInMillis, lockDateType)
                AppLogger.i("FNL: ID:: CALC %s, %s", id, lockDateType)
                val als = ValtaLorAnalytics.getLastItemByIdOnSameThread(id)
                if (als == null) {
                    AppLogger.i("FNL: Found No analytics for given date, going to lock prolly")
                    return true
                }
            }
        } catch (ex: Exception) {
            AppLogger.e("Exception while deriving isTodayAfterGivenDateAndNeedsLock", ex)
        }
        return false
    }

    /**
     * Gets the largest lock day configured by the user
     *
     * @param localData Pass the schedule details which contains lock date information
     * @return the largest lock day or -1 if there is none
     */
    private fun findMaxLockDay(localData: ValtaLor): Int {
        var maxLockDay = -1
        val lockedDates =
            parseLockDates(localData.lockDates)
        if (lockedDates != null && lockedDates.isNotEmpty()) {
            maxLockDay = lockedDates[0]
            // The first entry seeds the maximum, so a single-day list returns that day.
            for (i in 1 until lockedDates.size) {
                if (lockedDates[i] > maxLockDay) {
                    maxLockDay = lockedDates[i]
                }
            }
        }
        return maxLockDay
    }

    /**
     * Result of this function is used to create Analytics, on the bases of this id we know that for which month calendar
     * of user lock happens if any
     *
     * @param schedule Currently set lock schedule
     * @param forFnl Passed on to the scheduled lock date computation
     * @return the analytics id or an empty string when no lock applies
     */
    private fun buildAnalyticsId(
        schedule: ValtaLor,
        forFnl: Boolean
    ): String {
        //To Ensure that generating an analytics for date lock
        //Build an ID which is generated on the basis of what TYPE of lock
        try {
            // The id source follows the same priority as getLockCalendar: the date schedule first,
            // then the first lock date, then the next lock date. An empty string means no lock
            // applies.
            if (shouldLockNow(schedule)) {
                //ID is generated on the scheduled date info
                val scheduledCalcDate =
                    computeScheduledLockDate(
                        schedule,
                        forFnl
                    )
                AppLogger.i(
                    "FNL: ID:: GEN-ALS %s-%s",
                    scheduledCalcDate.timeInMillis,
                    LockDateType.AUTO
                )
                // The format is day without padding, short month name in the default locale, and
                // year. Changing the locale changes ids, and records saved under another locale
                // are not found.
                return "${scheduledCalcDate[Calendar.DATE]}_${
                    scheduledCalcDate.getDisplayName(
                        Calendar.MONTH, Calendar.SHORT,
                        Locale.getDefault()
                    )
                }_${scheduledCalcDate[Calendar.YEAR]}"
            } else if (isTodayLockDate(schedule)) {
                //Check for the first type of the lock day
                if (schedule.firstLockDateInMillis() != -1L) {
                    if ((isTodayDayOfMonth(schedule.firstLockDateInMillis()) ||
                                isLockDatePassed(schedule.firstLockDateInMillis(), LockDateType.FIRST))
                    ) {
                        AppLogger.i(
                            "FNL: ID:: GEN-FIRST %s, %s",
                            buildIdForType(
                                schedule.firstLockDateInMillis(),
                                LockDateType.FIRST
                            ),
                            LockDateType.FIRST
                        )
                        return buildIdForType(
                            schedule.firstLockDateInMillis(),
                            LockDateType.FIRST
                        )
                    }
                }
                //Check for the next type of lock day
                if (schedule.nextLockDateInMillis() != -1L) {
                    //TODO check for same day next lock
                    if ((isTodayDayOfMonth(schedule.nextLockDateInMillis()) ||
                                isLockDatePassed(schedule.nextLockDateInMillis(), LockDateType.NEXT))
                    ) {
                        AppLogger.i(
                            "FNL: ID:: GEN-NEXT %s-%s",
                            buildIdForType(
                                schedule.nextLockDateInMillis(),
                                LockDateType.NEXT
                            ), LockDateType.NEXT
                        )
                        return buildIdForType(
                            schedule.nextLockDateInMillis(),
                            LockDateType.NEXT
                        )
                    }
                }
            }
            return ""
        } catch (ex: Exception) {
            try {
                val scheduledCalcDate =
                    computeScheduledLockDate(
                        schedule,
                        forFnl
                    )
                AppLogger.i(
                    "FNL: ID:: GEN-ALS %s-%s",
                    scheduledCalcDate.timeInMillis,
                    LockDateType.AUTO
                )
                // This fallback pads the day to two digits, while buildDateId does not.
                val buster = SimpleDateFormat("dd_MMM_yyyy")
                return buster.format(scheduledCalcDate.time)
            } catch (ignored: Exception) {
                return ""
            }
        }
    }

    /**
     * This method computes & uses latest lock date, if date is auto then the
     * result of this function defines should image be locked or not & also helpful for Analytics toggling,
     *
     * @param schedule Currently Set lock schedule
     * @return Returns time when schedule needs to be executed
     */
    fun computeScheduledLockDate(
        schedule: ValtaLor?,
        forFnl: Boolean
    ): Calendar {
        // This never returns null. A null schedule yields the current moment unchanged.
        var calendar = Calendar.getInstance()
        if (schedule != null) {
            var date = -1
            // Last-day-of-month is used only when no legacy lockDate is set. Otherwise the
            // fallback order is the nearest day from lockDates, then the largest day, then
            // lockDate.
            if (schedule.isLockOnLastDayOfMonth && schedule.lockDate == -1) {
                date = calendar.getActualMaximum(Calendar.DATE)
                calendar[Calendar.DATE] = date
            } else {
                if ((schedule.lockDates != null) && schedule.lockDates!!.isNotEmpty()) {
                    date = findNearestLockDay(schedule)
                    if (date == -1) {
                        date = findMaxLockDay(schedule)
                        AppLogger.i(
                            "ALS: Not found nearest lock date, so set MAX lock date of current month - %s as fallback",
                            date
                        )
                    }
                    if (date == -1) {
                        date = schedule.lockDate
                        AppLogger.i(
                            "ALS: Not found nearest lock date, so set legacy lock date - %s as fallback",
                            date
                        )
                    }
                } else {
                    date = schedule.lockDate
                }
                calendar[Calendar.DATE] = date
            }
            val calendarTimeMillis =
                PreferenceStore.getLong("last_locked_by_scheduled_lock_time", -1)
            val isLockedDueToFirstNextDateEntry =
                PreferenceStore.getBoolean("locked_by_first_or_next_date", false)
            AppLogger.i(
                "FNL: Locked by Scheduler %d and isLockedDueToFirstNext %s",
                calendarTimeMillis,
                isLockedDueToFirstNextDateEntry
            )

            //Check here the schedule has already executed by FNL at this moment if yes then prefer FNL lockDate
            if ((calendarTimeMillis != -1L) && !isLockedDueToFirstNextDateEntry && !forFnl) {
                calendar.timeInMillis = calendarTimeMillis
            } else {
                calendar = applyLockTime(calendar, schedule.lockTime)

                //Add logic here for not completed previous month loop and device was not performing lock by ALS
                val lastScheduledApplicableDate =
                    getLastMonthLockDate(schedule)
                val lastAlsId =
                    buildDateId(lastScheduledApplicableDate.timeInMillis)
                val als = ValtaLorAnalytics.getLastItemByIdOnSameThread(lastAlsId!!)
                // Last month's lock day replaces the computed one only when all three hold: its
                // record never got beyond STARTED, the stored applied time is earlier than it, and
                // this month has no lock day before today.
                if ((als == null || als.status <= ValtaLorAnalytics.Status.STARTED.ordinal) &&
                    PreferenceStore.getLong(
                        "key_als_applied_time",
                        System.currentTimeMillis()
                    ) < lastScheduledApplicableDate.timeInMillis &&
                    findPastLockDay(schedule) == -1
                ) {
                    //@Case : there is no past lock day for this month so last month's lock date is used
                    AppLogger.i(
                        "ALS: It seems device is not completed last lock scheduler from last month, so consider that date - %s",
                        SimpleDateFormat("yyyy-MM-dd hh:mm a").format(
                            lastScheduledApplicableDate.getTime()
                        )
                    )
                    calendar.timeInMillis = lastScheduledApplicableDate.timeInMillis
                }
            }
        }
        return calendar
    }

    /**
     * Fetch the last scheduling date
     *
     * @param schedule Lock schedule info for whom we need to find the last lock date
     * @return last lock calendar instance based on current date
     */
    private fun getLastMonthLockDate(schedule: ValtaLor): Calendar {
        val calendar = Calendar.getInstance()
        // Going back one month clamps the day, for example the 31st becomes the 30th. The day is
        // then overwritten with the lock day.
        calendar.add(Calendar.MONTH, -1)
        var date = -1
        if (schedule.isLockOnLastDayOfMonth && schedule.lockDate == -1) {
            date = calendar.getActualMaximum(Calendar.DATE)
        } else {
            if ((schedule.lockDates != null) && schedule.lockDates!!.isNotEmpty()) {
                // For last month, the largest configured day is used, not the nearest one, because
                // every lock day of that month is already behind.
                date = findMaxLockDay(schedule)
                if (date == -1) {
                    date = schedule.lockDate
                    AppLogger.i(
                        "Not found max lock date from last month, so set legacy lock date - %s as fallback",
                        date
                    )
                }
            } else {
                date = schedule.lockDate
            }
        }
        // Under lenient Calendar, a lock day larger than last month's length rolls forward. For
        // example, day 31 after a 30-day month lands on the 1st of the current month.
        calendar[Calendar.DATE] = date
        return calendar
    }

    fun updateTimeZone(timeZoneId: String?) {
        ValtaLor.load()
            .subscribe(TimeZoneObserver(timeZoneId))
    }

    fun checkAndApplyLock() {
        // The shared single-thread scheduler is used for each call.
        ValtaLor.load().subscribeOn(scheduler)
            .subscribe(object : SingleObserver<NuovoOptional<ValtaLor?>?> {
                override fun onError(e: Throwable) {
                    AppLogger.e(e, "ERROR")
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(localDataOptional: NuovoOptional<ValtaLor?>) {
                    val localData = localDataOptional.get()
                    if (localData != null) {
                        // Settings and the analytics record for the current id are needed
                        // together. Both come from the same buildAnalyticsId(…, true) as the id
                        // used when locking.
                        Observable.zip(
                            SyncSettings.loadAsObservable(),
                            ValtaLorAnalytics.getLastItemById(
                                buildAnalyticsId(
                                    localData, true
                                )
                            ),
                            { t1: NuovoOptional<SyncSettings?>, t2: NuovoOptional<ValtaLorAnalytics?> ->
                                AppLogger.i("FNL: Got data settings = %s and analytics = %s",t1.get(), t2.get())
                                val syncSettings = t1.get()
                                val lockAnalytics = t2.get()
                                if (syncSettings != null) {
                                    if (DeviceAuthToken.hasToken()) {
                                        // When a phase lock handles the device, the date schedule
                                        // does nothing on this pass.
                                        if (!PhaseLockManager.checkForPhaseLock(
                                                localData,
                                                syncSettings
                                            )
                                        ) {
                                            val shouldLock = shouldLock(localData)
                                            if (shouldLock) {
                                                AppLogger.i("FNL: Pre-Schedule Lock checks, Stored analytics is null %s and status is %d and date-time is %d and locked by FNL %s",
                                                    lockAnalytics == null,if (lockAnalytics != null) lockAnalytics.status else -1, if (lockAnalytics != null) lockAnalytics.dateTime else 0L,PreferenceStore.getBoolean("locked_by_first_or_next_date", false))
                                                // A record at STARTED or above means this cycle
                                                // already locked once, so the device is not locked
                                                // again.
                                                if (lockAnalytics == null || (lockAnalytics.status < ValtaLorAnalytics.Status.STARTED.ordinal)
                                                ) {
                                                    lockDevice(
                                                        syncSettings,
                                                        localData,
                                                        buildAnalyticsId(
                                                            localData, true
                                                        ),
                                                        System.currentTimeMillis()
                                                    )
                                                } else {
                                                    AppLogger.i("FNL: Not locking device due to lock schedule as we have started lock once or completed schedule for this month")
                                                }
                                            } else if (LockEvent.SCHEDULER_LOCK.tag == syncSettings.reason && syncSettings.isLocked) {
                                                if (!isLockInEffect(localData) && localData.unlockAfter != -1) {
                                                    AppLogger.i("FNL: lock : Going to unlock by scheduled lock")
                                                    unlockDevice(syncSettings, localData)
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(
                                { ignoreResult() },
                                { throwable: Throwable -> AppLogger.e(throwable, "ERROR") })
                    }
                }

                private fun ignoreResult() {}


            })
    }

    /**
     * This is true when today's date equals the current month's actual maximum, which accounts for
     * 28, 29, 30 or 31 days.
     */
    val isLastDayOfMonth: Boolean
        /**
         * Returns true if the current date is the last day of the month
         *
         * @return True if date is last day of month otherwise false
         */
        get() {
            try {
                val calendar = Calendar.getInstance()
                return calendar.getActualMaximum(Calendar.DATE) ==
                        calendar[Calendar.DATE]
            } catch (ignored: Exception) {
            }
            return false
        }

    fun buildIdForType(
        calDateInMillis: Long,
        lockDateType: LockDateType
    ): String {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(calDateInMillis)
        val month = cal.getDisplayName(
            Calendar.MONTH, Calendar.SHORT,
            Locale.getDefault()
        )
        // The FLD or NLD suffix keeps first/next lock records apart from date-schedule records for
        // the same day. Any type other than FIRST gets NLD.
        return String.format(
            "%s_%s_%s_%s", cal[Calendar.DATE], month,
            cal[Calendar.YEAR], if (lockDateType === LockDateType.FIRST) "FLD" else "NLD"
        )
    }

    fun buildDateId(dateTime: Long): String? {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(dateTime)
        val month = cal.getDisplayName(
            Calendar.MONTH, Calendar.SHORT,
            Locale.getDefault()
        )
        // Records are looked up by this exact string in several places. Any format change must be
        // made here and in buildAnalyticsId together.
        return String.format(
            "%s_%s_%s", cal[Calendar.DATE], month,
            cal[Calendar.YEAR]
        )
    }

    fun lockDevice(
        syncSettings: SyncSettings?,
        localData: ValtaLor,
        uniqueId: String,
        time: Long
    ) {
        if ((syncSettings != null) && DeviceAuthToken.hasToken() && SetupGate.helper.isSetupComplete()) {
            // An already locked device is left untouched, and no analytics are written.
            if (!syncSettings.isLocked) {
                AppLogger.i("FNL: lock : Locking device due to scheduling")
                //Check here for next lock date or first lock date if somehow
                // that lock date is today or comes under range then set FNL status
                var isLockedDueToFirstOrNextDateEntry = 0
                if (shouldLockNow(localData)) {
                    PreferenceStore.putValue(
                        "locked_by_first_or_next_date",
                        false
                    )
                } else if (isTodayLockDate(localData)) {
                    isLockedDueToFirstOrNextDateEntry = 1
                    PreferenceStore.putValue(
                        "locked_by_first_or_next_date",
                        true
                    )
                }
                // State and reason are saved before the policy lock, so unlockDevice can later
                // tell this lock was made by the scheduler.
                syncSettings.setState(1)
                syncSettings.reason = LockEvent.SCHEDULER_LOCK.tag
                SyncSettings.save(syncSettings)
                DevicePolicyController.lockDevice(syncSettings)
                DeviceStateManager.applySettingsState(syncSettings)
                // Recording the lock moment here makes computeScheduledLockDate(forFnl = false)
                // return this time in place of a freshly computed date. It does so until
                // unlockDevice or applySchedule(null) resets the value to -1.
                PreferenceStore.putValue("last_locked_by_scheduled_lock_time", time)
                PingManager.cancelPing()

                //While lock if phase lock is been applied then updating analytics as completed
                try {
                    // A failure while storing phase lock analytics is only logged and does not
                    // stop the lock.
                    if (PhaseLockManager.isPhaseLockingApplied) {
                        val currentDate =
                            getLockCalendar(
                                localData,
                                true
                            )
                        // The id is null when no lock calendar applies. Otherwise it comes from
                        // the lock time.
                        val id =
                            if (currentDate == null) null else PhaseLockManager.buildPhaseLockId(
                                time,
                                4
                            )
                        var plAnalytics =
                            PhaseLockAnalytics.getItemByIdOnSameThread(id)
                        if (plAnalytics == null) {
                            AppLogger.i("Not found phase lock analytics for id - %s so creating new one", id)
                            plAnalytics = PhaseLockAnalytics(
                                id,
                                System.currentTimeMillis(),
                                PhaseLockAnalytics.Status.COMPLETED.ordinal
                            )
                        } else {
                            AppLogger.i("Found phase lock analytics for id - %s so set as completed", id)
                            plAnalytics.status = PhaseLockAnalytics.Status.COMPLETED.ordinal
                        }
                        PhaseLockAnalytics.save(plAnalytics)
                    }
                } catch (ex: Exception) {
                    AppLogger.i("exp while storing phase lock analytics while locking device from lockschedulemanager - %s", ex.localizedMessage)
                }
                val status = ValtaLorAnalytics.Status.STARTED.ordinal
                AppLogger.i("FNL: ID for Storage %s", uniqueId)
                val lockAnalytics = ValtaLorAnalytics(
                    uniqueId,
                    localData.name, time, status
                )
                ValtaLorAnalytics.save(lockAnalytics)
                // With no unlock-after, or when the lock came from a first/next lock date, the
                // record is marked COMPLETED right away. checkAndApplyLock only locks when the
                // record is missing or below STARTED, so this stops a relock the same day. With
                // unlock-after set, the record stays STARTED until unlockDevice completes it.
                if (localData.unlockAfter == -1 || isLockedDueToFirstOrNextDateEntry == 1) {
                    lockAnalytics.status = ValtaLorAnalytics.Status.COMPLETED.ordinal
                    ValtaLorAnalytics.save(lockAnalytics)
                }
                SyncSettingsWorker.enqueue(
                    0,
                    LockEvent.SCHEDULER_LOCK.tag
                )
            } else {
                AppLogger.i("FNL: lock : Not Locking device due to scheduling as device already locked")
            }
        }
    }

    fun unlockDevice(syncSettings: SyncSettings?, localData: ValtaLor) {
        // Only a lock whose reason is the scheduler's is undone. A lock with any other reason
        // stays.
        if (syncSettings != null
        //Checking for the device has active token
            && DeviceAuthToken.hasToken()
            && LockEvent.SCHEDULER_LOCK.tag == syncSettings.reason && syncSettings.isLocked
        ) {
            AppLogger.i("FNL: lock : Un-Locking device due to scheduling")
            val unlockEvent = LockEvent.SCHEDULER_UNLOCK
            // The reason is changed before saving, so a later pass does not see this device as
            // still locked by the scheduler.
            syncSettings.reason = unlockEvent.tag
            SyncSettings.save(syncSettings)

            DeviceStateManager.unlockOffline(DeviceAuthToken.getToken(), null)
            SyncSettingsWorker.enqueue(
                1,
                unlockEvent.tag
            )

            //Updating the time when unlock happen
            val lastAnalytics: ValtaLorAnalytics? =
                ValtaLorAnalytics.getLastItemFromTable()
            if (lastAnalytics != null) {
                //Marks the latest analytics as completed
                lastAnalytics.status = ValtaLorAnalytics.Status.COMPLETED.ordinal
                lastAnalytics.mDateTime = System.currentTimeMillis()
                AppLogger.i(
                    "FNL: updating completed status for existing id -%s",
                    lastAnalytics.uniqueId
                )
                ValtaLorAnalytics.save(lastAnalytics)
            } else {
                AppLogger.i("FNL: updating completed status for new record")
                ValtaLorAnalytics.save(
                    ValtaLorAnalytics(
                        buildAnalyticsId(localData, true),
                        localData.name,
                        System.currentTimeMillis(),
                        ValtaLorAnalytics.Status.COMPLETED.ordinal
                    )
                )
            }
            // Resetting these makes the next computation start again from the schedule instead of
            // the last lock moment.
            PreferenceStore.putValue(
                "last_locked_by_scheduled_lock_time",
                -1
            )
            PreferenceStore.putValue(
                "locked_by_first_or_next_date",
                false
            )
        }
    }

    /**
     * Returns Calendar for next lock date else null if no lock date present available
     *
     * @param currentSchedule Local data
     * @return Return calendar with calculated lock date
     */
    fun getLockCalendar(
        currentSchedule: ValtaLor,
        minus: Boolean
    ): Calendar? {
        try {
            // The order matches buildAnalyticsId, so the calendar returned here fits the id used
            // for the same lock. minus is passed as forFnl.
            if (shouldLockNow(currentSchedule)) {
                return computeScheduledLockDate(
                    currentSchedule,
                    minus
                )
            } else if (isTodayLockDate(currentSchedule)) {
                //Check for the first type of the lock day
                if (currentSchedule.firstLockDateInMillis() != -1L) {
                    if ((isTodayDayOfMonth(currentSchedule.firstLockDateInMillis()) ||
                                isLockDatePassed(
                                    currentSchedule.firstLockDateInMillis(),
                                    LockDateType.FIRST
                                ))
                    ) {
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = currentSchedule.firstLockDateInMillis()
                        return cal
                    }
                }
                //Check for the next type of lock day
                if (currentSchedule.nextLockDateInMillis() != -1L) {
                    //TODO check for same day next lock
                    if ((isTodayDayOfMonth(currentSchedule.nextLockDateInMillis()) ||
                                isLockDatePassed(
                                    currentSchedule.nextLockDateInMillis(),
                                    LockDateType.NEXT
                                ))
                    ) {
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = currentSchedule.nextLockDateInMillis()
                        return cal
                    }
                }
            }
            return null
        } catch (ex: Exception) {
            // On any failure this falls back to the date schedule, then to null.
            try {
                return computeScheduledLockDate(
                    currentSchedule,
                    minus
                )
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    internal class TimeZoneObserver(private val timeZoneId: String?) : SingleObserver<NuovoOptional<ValtaLor?>?> {
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(valtaLor: NuovoOptional<ValtaLor?>) {
            if (valtaLor.get() != null) {
                //New settings changes
                val oldTimeZone =
                    PreferenceStore.getString(
                        "selected_time_zone_id",
                        null
                    )
                // The first call with no stored zone also counts as a change and allows adb.
                if (oldTimeZone == null || oldTimeZone != timeZoneId) {
                    PreferenceStore.putValue(
                        "selected_time_zone_id",
                        timeZoneId
                    )
                    AppLogger.i("FNL: TimeZone changed  = " + timeZoneId)
                    DevicePolicyController.setAdbAllowed(true)
                }
            }
        }

        override fun onError(e: Throwable) {}
    }

    /**
     * Just making local load and schedule lock date by computing internally
     */
    internal class LocalLockDateObserver : SingleObserver<NuovoOptional<ValtaLor?>?> {
        override fun onSubscribe(d: Disposable) {}
        override fun onSuccess(localData: NuovoOptional<ValtaLor?>) {
            AppLogger.i("FNL: FNL: Scheduling based on Local Lock Date %s", localData.get() != null)
            if (localData.get() != null) {
                // The next alarm is scheduled only when a schedule exists. Errors from loading are
                // dropped.
                ValtaLorAlarm.scheduleNext()
            }
        }

        override fun onError(e: Throwable) {}
    }
}
