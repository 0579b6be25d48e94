/*
 * Pings the server about the device and keeps its own schedule going. Each run records its start
 * time, keeps the location alarm in line with the sync and consent flags, and calls
 * PingManager.triggerValtaLorIfDue. It then pings only when one of these holds: the input forces
 * it, no successful ping is recorded, the last one is over 55 minutes old, or the stored settings
 * are not in sync. Five seconds after every run, PingSwitchAction either tears down the worker
 * path in favour of the alarm path or chains the next run about five minutes after this one
 * started. Immediate pings use the unique name RUNTIME_TAG and chained pings use SCHEDULE_TAG.
 * When scheduling through WorkManager fails, NuovoPingAlarm takes over.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.core.DefaultLauncher
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.LocationCollectionAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoHeartbeatAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.NuovoPingAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoPingRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.scottyab.rootbeer.RootBeer
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class NuovoPingWorker(context: Context, workerParams: WorkerParameters) :
    AbstractWorker(context, workerParams) {
    override fun doWork(): Result {
        AppLogger.info("NuovoPingWorker : doWork of NuovoPingWorker executing")

        // Stored before any other work, so scheduleNextPing measures the next interval from the
        // start of this run, not from when the ping finished.
        SecurePreferences.putValue(
            "last_ping_worker_executed",
            System.currentTimeMillis()
        )

        // Only scheduleOneTimePing sets this flag. Chained runs from scheduleNextPing carry no
        // input data, so they read false.
        var executeNow = inputData.getBoolean(KEY_PING_NOW, false)
        var shouldPing = executeNow

        // Start location alarm only if location sync is enabled and location consent was given
        if (SecurePreferences.getBoolean("should_sync_location", false) &&
            SecurePreferences.getBoolean("tos_location_consent_accepted", false)) {

            if (LocationCollectionAlarm.isScheduled()) {
                LocationCollectionAlarm.scheduleNext()
            } else {
                // schedule the location alarm
                LocationCollectionAlarm.scheduleNow()
            }
        } else {
            // If either flag is false, the alarm is cancelled, so turning off sync or consent
            // stops location collection at the next run.
            LocationCollectionAlarm.cancelAlarm()
        }

        // Ask Ping Manager to check if has to trigger lock schedule
        PingManager.triggerValtaLorIfDue()

        // Ping if the last ping is older than 55 minutes or the device state is not synced
        val lastSync = SecurePreferences.getLong("last_ping_to_server", -1)

        // -1 means no successful ping is recorded, because the key is written only after a
        // successful response below. In that case a ping is always sent.
        if (lastSync != -1L) {
            val sinceLastSync = Calendar.getInstance().timeInMillis - lastSync

            // toMinutes truncates. For example, 55 min 59 s gives 55, which is not above 55, so
            // the age rule first fires at 56 whole minutes. If the clock was moved back, the
            // negative age never triggers it.
            val minutesPassed = TimeUnit.MILLISECONDS.toMinutes(sinceLastSync)

            AppLogger.info(
                "NuovoPingWorker : last ping before %s minutes",
                minutesPassed
            )

            // If the settings cannot be read, the value stays null. The sync check is then skipped
            // rather than forcing a ping.
            var basicSettings: SyncSettings? = null
            try {
                basicSettings = SyncSettings.getBasicSettingsOnCallingThread()
            } catch (e: Exception) {
                // ignore
            }

            // Example: last ping 30 minutes ago, settings readable and in sync, not forced. Then
            // 30 > 55 is false, the sync test is false and shouldPing stays false, so the run
            // returns success without contacting the server.
            shouldPing =
                minutesPassed > 55 || (basicSettings != null && !PingManager.isSyncedWith(
                    basicSettings
                )) || shouldPing
        } else {
            shouldPing = true
        }


        val workerResult = if (shouldPing) {
            AppLogger.info("NuovoPingWorker : Sending a Ping to Server")

            // Always-on VPN is enforced before the request. allowAllBackgroundData runs after the
            // call both when it returns and when it throws.
            DevicePolicyController.enforceAlwaysOnVpn()

            val nuovoPingRequest = NuovoPingRequest(
                DefaultLauncher.isDefaultLauncher()
            )

            // A Throwable from root detection is only logged, and the request is then sent without
            // a rooted value set.
            var rooted: Boolean
            try {
                val appContext: Context = Nuovo.instance().context()
                val rootBeer = RootBeer(appContext)
                rooted = rootBeer.isRooted
                nuovoPingRequest.setRooted(rooted)
            } catch (th: Throwable) {
                AppLogger.info(
                    "NuovoPingWorker : Exception while getting rooted status - %s",
                    th.localizedMessage
                )
            }

            try {
                val basicSettings = SyncSettings.getBasicSettingsOnCallingThread()
                // Send current device state
                if (basicSettings != null) {
                    // This device state is the one saved as last_ping_state_synced after a
                    // successful response.
                    nuovoPingRequest.deviceState = basicSettings.currentDeviceState()
                }
            } catch (e: Exception) {
                // Ignore
            }

            val api = Nuovo.instance().api()
            val call: Call<ResponseBody>? = api.nuovoPing(nuovoPingRequest)
            try {
                val response: Response<ResponseBody> = call!!.execute()

                DevicePolicyController.allowAllBackgroundData()

                if (response.isSuccessful) {
                    AppLogger.info("NuovoPingWorker : ping successful")

                    SecurePreferences.putValue(
                        "last_ping_to_server",
                        System.currentTimeMillis()
                    )

                    SecurePreferences.putValue(
                        "last_ping_state_synced",
                        nuovoPingRequest.deviceState
                    )

                    Result.success()
                } else {
                    // A 401 cancels both the chained and the runtime ping work by tag, before the
                    // error result is computed.
                    if (response.code() == 401) {
                        cancelRuntimeWork()
                    }

                    resultForError(runAttemptCount, response.code(), null)
                }
            } catch (e: Exception) {
                DevicePolicyController.allowAllBackgroundData()
                resultForError(runAttemptCount, -1, e)
            }
        } else {
            Result.success()
        }

        // Posted after every run, whether it pinged, failed, got a 401 or skipped the ping, so the
        // next step is always decided 5 seconds later on an I/O thread.
        CompletableSchedulers.delayOnIoThread(5, TimeUnit.SECONDS, PingSwitchAction())

        return workerResult
    }

    /**
     * When PingManager.isLegacyAlarm is true, it cancels all ping work, the heartbeat alarm and
     * PingManager's ping, and schedules no further worker run. Otherwise it chains the next run.
     */
    private class PingSwitchAction : ActionObserver() {
        override fun runAction() {
            if (PingManager.isLegacyAlarm()) {
                AppLogger.info("Found that admin asked to use ping alarm and we still using worker, Switching to ping alarm")

                cancelRuntimeWork()
                NuovoHeartbeatAlarm.cancel()
                PingManager.cancelPing()

            } else {
                // Schedule for further times
                scheduleNextPing()
            }
        }
    }

    companion object {
        const val SCHEDULE_TAG = "NuovoPingWorkerSchedule"
        const val RUNTIME_TAG = "NuovoPingWorkerRuntime"

        private const val KEY_PING_NOW = "key_ping_now"
        private const val KEY_POST_BOOT = "key_post_boot"

        /**
         * This method will schedule one-time ping request
         *
         * @param pingNow  - Pass true to ping the server even if the last ping is recent
         * @param postBoot - Pass true if this request called during post boot scenario
         */
        fun scheduleOneTimePing(pingNow: Boolean = true, postBoot: Boolean = false) {
            // If building or enqueuing fails, the same two flags go to NuovoPingAlarm, so the
            // one-time ping still happens, by alarm.
            try {
                AppLogger.info("Scheduling a One Time NuovoPingWorker")

                // No Network constraint required for Ping
                val networkConstraint = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build()

                val inputData = Data.Builder()
                    .putBoolean(KEY_PING_NOW, pingNow)
                    .putBoolean(KEY_POST_BOOT, postBoot)
                    .build()

                val oneOffWorkRequest =
                    OneTimeWorkRequest.Builder(NuovoPingWorker::class.java)
                        .setConstraints(networkConstraint)
                        .setInputData(inputData)
                        .addTag(RUNTIME_TAG)
                        .build()

                // REPLACE under the fixed RUNTIME_TAG name drops any pending one-time ping and
                // keeps only the newest, so repeated calls collapse into one run.
                WorkManager.getInstance(Nuovo.INSTANCE.context())
                    .enqueueUniqueWork(
                        RUNTIME_TAG,
                        ExistingWorkPolicy.REPLACE,
                        oneOffWorkRequest
                    )
            } catch (e: Exception) {
                AppLogger.info(
                    "Exception while scheduling a one-off NuovoPingWorker %s, so scheduling alarm",
                    e.localizedMessage
                )
                NuovoPingAlarm.scheduleAlarm(pingNow, postBoot)
            }
        }

        fun cancelScheduledPing() {
            try {
                WorkManager.getInstance(Nuovo.INSTANCE.context())
                    .cancelAllWorkByTag(SCHEDULE_TAG)
            } catch (e: Exception) {
                //Ignore
            }
        }

        /**
         * Cancels the chained schedule first, then every request tagged RUNTIME_TAG. Each step
         * swallows its own exceptions, so a failure in one does not stop the other.
         */
        fun cancelRuntimeWork() {
            cancelScheduledPing()

            try {
                WorkManager.getInstance(Nuovo.INSTANCE.context())
                    .cancelAllWorkByTag(RUNTIME_TAG)
            } catch (e: Exception) {
                //Ignore
            }
        }

        fun scheduleNextPing() {
            // Keep track of the lastExecuted time of Ping Worker
            try {
                // Make sure we stick to 5 mins interval between two executions
                cancelScheduledPing()

                // If no start time is recorded, the default is now, which gives a full five-minute
                // delay.
                val lastExecuted = SecurePreferences.getLong(
                    "last_ping_worker_executed",
                    System.currentTimeMillis()
                )

                val startIn5Mins = Calendar.getInstance()
                val now = startIn5Mins.timeInMillis
                val last = lastExecuted

                // Example: if the last run started 2 minutes ago, the base is that start, so the
                // next run is at last + 5 min, a delay of 3 minutes. If it started 8 minutes ago,
                // the base is now and the delay is 5 minutes.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(now - last)
                startIn5Mins.timeInMillis = if (minutes > 5) now else last

                startIn5Mins.add(Calendar.MINUTE, 5)

                // Constraints
                // No Network constraint required for Ping
                val networkConstraint = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build()

                // Build the request for later
                val periodicNuovoPingRequest =
                    OneTimeWorkRequest.Builder(NuovoPingWorker::class.java)
                        .setInitialDelay(
                            TimeUnit.MILLISECONDS.toSeconds(
                                startIn5Mins.timeInMillis - now
                            ),
                            TimeUnit.SECONDS
                        )
                        .setConstraints(networkConstraint)
                        .addTag(SCHEDULE_TAG)
                        .build()

                // With REPLACE under SCHEDULE_TAG, at most one chained ping stays pending. The
                // earlier one was already cancelled by tag above.
                WorkManager.getInstance(Nuovo.INSTANCE.context())
                    .enqueueUniqueWork(
                        SCHEDULE_TAG,
                        ExistingWorkPolicy.REPLACE,
                        periodicNuovoPingRequest
                    )

                AppLogger.info("Scheduled PingWorker for next")

                // Schedule for Heart beat as well only if it is not already scheduled
                if (!NuovoHeartbeatAlarm.isScheduled()) {
                    NuovoHeartbeatAlarm.scheduleNext()
                }
            } catch (e: Exception) {
                AppLogger.info(
                    "Exception while schedule PingWorker for schedule for next - %s, so scheduling alarm",
                    e.localizedMessage
                )

                // Any failure above, including from the heartbeat check, moves the next ping to
                // the alarm path.
                NuovoPingAlarm.schedulePingNext()
            }
        }
    }
}
