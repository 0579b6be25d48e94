/*
 * Confirms the device's check-in with the server, first trying to obtain READ_PHONE_STATE, then
 * sending device metrics keyed by the secure Android ID. On a 2xx it stores the EULA URL, marks
 * the device enrolled, records the check-in time, posts a ConfirmCheckinSuccessEvent and schedules
 * DevicePropertiesWorker. Any other outcome is logged, posted as a FailureResult and returned as
 * failure. schedule and cancelWork act on a single tag, as the check-in worker does.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import android.text.TextUtils
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.ApiException
import app.result.ConfirmCheckinSuccessEvent
import app.result.FailureResult
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ConfirmCheckInRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ConfirmCheckInResponse
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceMetrics
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import retrofit2.Response
import retrofit2.adapter.rxjava.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

class ConfirmCheckinWorker(context: Context, workerParams: WorkerParameters): AbstractWorker(context, workerParams) {

    override fun doWork(): Result {
        try {
            AppLogger.logger.i("ConfirmCheckInWorker called")

            if (!PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName)) {
                AppLogger.logger.i("READ_PHONE_STATE not granted trying to grant permissions silently on same thread")

                // Any error from the self-grant is ignored and the confirm call goes ahead, with
                // or without the permission.
                try {
                    DevicePolicyController.grantSelfPermissions()
                }  catch (e:Exception) {
                    // Do nothing
                }
            }

            // Logged after the grant attempt so the log shows whether it took effect before
            // metrics are collected.
            AppLogger.logger.i("READ_PHONE_STATE state while confirm checkin = %s",
                PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName))


            val deviceInfo = DeviceMetrics.collect(Nuovo.instance().context())
            val confirmCheckInRequest = ConfirmCheckInRequest(deviceInfo)

            // The safe call leaves response null if confirmCheckIn returns null; the !! below then
            // throws and the generic catch reports it.
            val response: Response<ConfirmCheckInResponse>? = Nuovo.instance().api()
                .confirmCheckIn(
                    DeviceUtils.getSecureAndroidId(Nuovo.instance().context()),
                    confirmCheckInRequest)
                ?.execute()

            if (response!!.isSuccessful) {
                AppLogger.logger.i("ConfirmCheckin successful")

                // Stored even when null or empty, replacing any URL saved by the earlier check-in.
                SecurePreferences.putValue("eula_url", response.body()?.getEulaURL())

                if (!TextUtils.isEmpty(response.body()?.getEulaURL())) {
                    SecurePreferences.putValue("eula_url_available_while_checkin", true)
                }

                // nu_is_enrolled is set to true only on a successful confirm in this code.
                SecurePreferences.putValue("nu_is_enrolled", true)
                SecurePreferences.putValue("key_checkin_time", System.currentTimeMillis())
                Nuovo.instance().bus().postSticky(ConfirmCheckinSuccessEvent())

                // DevicePropertiesWorker is queued only after the enrolled flag and success event
                // are in place.
                DevicePropertiesWorker.schedule()

                return Result.success()
            } else {
                AppLogger.logger.i("ConfirmCheckin Failed")

                // response cannot be null here, since the !! above already passed.
                Nuovo.instance().bus().postSticky(FailureResult(HttpException(response)))

                return Result.failure()
            }
        } catch (e: IOException) {
            AppLogger.logger.i("ConfirmCheckin Failed - %s", e)

            Nuovo.instance().bus().postSticky(FailureResult(e))

            return Result.failure()
        } catch (e: ApiException) {
            AppLogger.logger.i("ConfirmCheckin Failed - %s", e)

            Nuovo.instance().bus().postSticky(FailureResult(e))

            return Result.failure()
        } catch (e:Exception) {
            // Covers anything else, including a null response or an error from
            // DeviceMetrics.collect.
            AppLogger.logger.i("ConfirmCheckinWorker Failed with exception %s", e)

            Nuovo.instance().bus().postSticky(FailureResult(e))

            return Result.failure()
        }
    }


    companion object {
        const val TAG = "ConfirmCheckInJob"

        fun cancelWork() {
            try {
                WorkManager.getInstance().cancelAllWorkByTag(TAG)
            } catch (_: Exception) {
                //Swallow the exception
            }

        }

        fun schedule() {
            AppLogger.logger.i("Scheduling ConfirmChekin worker")

            val constraints = Constraints.Builder().build()
            // Same linear 30-minute backoff as check-in; it only matters if doWork returns retry,
            // which this doWork never does.
            val checkinWork = OneTimeWorkRequest.Builder(ConfirmCheckinWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, AbstractWorker.RETRY_DELAY_MS.toLong(), TimeUnit.MILLISECONDS)
                .addTag(TAG)
                .setConstraints(constraints)
                .build()

            // Each call enqueues a fresh request; repeated schedules are not merged.
            WorkManager.getInstance().enqueue(checkinWork)
        }
    }
}
