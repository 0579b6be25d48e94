/*
 * Runs one check-in with the server on a WorkManager thread, sending device metrics and stored
 * enrollment values through the api. On a 2xx it stores the returned token, EULA details, check-in
 * time and setup-lock flag, then pings and hands the result to CheckInHandler. A non-2xx status or
 * a thrown exception is logged, posted on the bus as an ExceptionResult and returned as failure.
 * schedule enqueues one run under TAG and cancelWork cancels everything under that tag.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import android.text.TextUtils
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.checkin.CheckInHandler
import app.checkin.DeviceStateManager
import app.core.ApiException
import app.policy.DeviceAuthToken
import app.result.CheckInResult
import app.result.ExceptionResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PingManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.CheckInRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceMetrics
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import retrofit2.adapter.rxjava.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Checkin the Device
 */
class CheckInWorker(context: Context, workerParams: WorkerParameters): AbstractWorker(context, workerParams) {
    /**
     * Every path returns success or failure and never retry, so the backoff set in schedule
     * does not come into play. Outcomes are reported on the bus as well.
     */
    override fun doWork(): Result {
        try {

            // Clear the property held for this package by the active policy, if any
            try {
                // Any error here is swallowed, so a missing or failing policy does not stop the
                // check-in.
                val propertyProvider = DevicePolicyController.getActivePolicy()
                if (propertyProvider != null) {
                    propertyProvider.grantPermissions(Nuovo.INSTANCE.context().packageName)
                }
            } catch (e: Exception) {
                // Do Nothing
            }

            AppLogger.logger.i("---------Going to checkin--------")

            // Collect the device info to be submitted for Check-In
            val deviceInfo = DeviceMetrics.collect(Nuovo.instance().context())
            val accountId = AdminHelper.isDeviceOwner()
            val enrollCode = SecurePreferences.getString("enrollment_code")
            val enrollToken = SecurePreferences.getString("enrollment_token")

            val request: CheckInRequest = CheckInRequest(deviceInfo, false, accountId, enrollToken, enrollCode)

            // The code is blanked before the call, so a later run sends the empty value even if
            // this request fails.
            SecurePreferences.putValue("enrollment_code", "")

            // execute blocks this worker thread; a network failure throws IOException into the
            // first catch below.
            val response = Nuovo.instance().api()
                .checkIn(request)!!
                .execute()

            if (response.isSuccessful) {
                AppLogger.logger.i("Check-In Job Succeeded and synced IMSI = %s", DeviceUtils.getSubscriberId())
                // A null body on success throws inside the try and is reported through the generic
                // Exception branch.
                DeviceAuthToken.setToken(response.body()!!.token())
                SecurePreferences.putValue("eula_url", response.body()!!.getEulaURL())
                // should_show_eula is set on every success, while eula_url_available_while_checkin
                // is only ever set to true here, when the URL is non-empty.
                SecurePreferences.putValue("should_show_eula", true)
                if (TextUtils.isEmpty(response.body()!!.getEulaURL()) == false) {
                    SecurePreferences.putValue("eula_url_available_while_checkin", true)
                }

                // Persist the current checkin time
                SecurePreferences.putValue("key_checkin_time", System.currentTimeMillis())
                SecurePreferences.putValue("key_lock_setup_screens",
                    response.body()!!.shouldLockSetupScreens())

                // Ping, push-token setup and CheckInHandler run only after the token and check-in
                // time are stored.
                PingManager.ping(true, false)

                DeviceStateManager.initPushToken()
                CheckInHandler.onCheckinSuccess(CheckInResult(response))

                return Result.success()
            } else {
                AppLogger.logger.i("Check-In Worker Failed %d", response.code())
                // A non-2xx status is wrapped in HttpException so listeners get the same
                // ExceptionResult as for thrown errors; the job still fails with no retry.
                Nuovo.instance().bus().postSticky(ExceptionResult(HttpException(response)))

                return Result.failure()
            }
        } catch (e: IOException) {
            AppLogger.logger.i("Check-In Worker Failed with exception %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))

            return Result.failure()
        } catch (e: ApiException) {
            AppLogger.logger.i("Check-In Worker Failed with exception %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))

            return Result.failure()
        } catch (e:Exception) {
            AppLogger.logger.i("Check-In Worker Failed with exception %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))

            return Result.failure()
        }
    }

    companion object {
        const val TAG = "CheckInJob"

        fun cancelWork() {
            try {
                // Errors, such as WorkManager not yet being initialised, are ignored so callers
                // need no try block.
                WorkManager.getInstance().cancelAllWorkByTag(TAG)
            } catch (_: Exception) {
                //Swallow the exception
            }

        }

        fun schedule() {
            AppLogger.logger.i("Scheduling checkin worker")
            // No constraints are set, so the job may run offline; lost connectivity then shows up
            // as an IOException failure.
            val constraints = Constraints.Builder().build()
            val checkinWork = OneTimeWorkRequest.Builder(CheckInWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, AbstractWorker.RETRY_DELAY_MS.toLong(), TimeUnit.MILLISECONDS)
                .addTag(TAG)
                .setConstraints(constraints)
                .build()

            // Each call enqueues a new request, so two calls give two separate check-ins.
            WorkManager.getInstance().enqueue(checkinWork)
        }
    }
}
