/*
 * Requests an enterprise license key for a provider name in a one-shot WorkManager job. The
 * response body is handed to DevicePolicyController.setEnterpriseKey. The provider name travels
 * from enqueueLicenseKey to doWork through input data under PROVIDER_NAME_KEY. doWork never
 * returns a retry result. A non-2xx reply posts a sticky KnoxActivationErrorEvent and any
 * exception posts a sticky ExceptionResult on the SDK bus. Both end in permanent failure.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.ApiException
import app.result.ExceptionResult
import app.result.KnoxActivationErrorEvent
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseRequest
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import java.io.IOException

class ELMGetLicenseKey(context: Context, workerParams: WorkerParameters) : AbstractWorker(context, workerParams) {
    companion object {
        const val PROVIDER_NAME_KEY = "provider_name"

        fun enqueueLicenseKey(providerName: String?) {
            AppLogger.logger.info("ELM::: Queuing Request")
            // A null providerName is stored as null, so doWork's getString returns null and the
            // request is built with it.
            val data = Data.Builder().putString(PROVIDER_NAME_KEY, providerName)
                .build()
            val builder = OneTimeWorkRequest.Builder(ELMGetLicenseKey::class.java)
            builder.apply {
                this.setInputData(data)
                this.addTag("ELMGetLicenseKey")
                // Empty Constraints set no network requirement, so the job can start offline; the
                // resulting exception ends in failure rather than a retry.
                this.setConstraints(
                    Constraints.Builder().build()
                )
            }

            val request = builder.build()
            WorkManager.getInstance().enqueue(request)
        }
    }

    override fun doWork(): Result {
        try {
            val providerName = inputData.getString(PROVIDER_NAME_KEY)
            AppLogger.logger.info("ELM::: Making the Request")
            val request = Nuovo.instance().api().getELMKey(NuovoEnterpriseLicenseRequest(providerName))
            val response = request!!.execute()
            return if (response.isSuccessful) {
                // A 2xx reply with no body passes null to setEnterpriseKey as is.
                DevicePolicyController.setEnterpriseKey(response.body())
                Result.success()
            } else {
                AppLogger.logger.info("ELMGetLicenseKey Failed %d", response.code())
                Nuovo.instance().bus().postSticky(KnoxActivationErrorEvent())
                Result.failure()
            }
        } catch (e: IOException) {
            AppLogger.logger.info("ELMGetLicenseKey Worker Failed with IOException %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))
            return Result.failure()
        } catch (e: ApiException) {
            AppLogger.logger.info("ELMGetLicenseKey Worker Failed with NoNetworkException %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))
            return Result.failure()
        } catch (e: Exception) {
            AppLogger.logger.info("ELMGetLicenseKey Worker Failed with exception %s", e)
            Nuovo.instance().bus().postSticky(ExceptionResult(e))
            return Result.failure()
        }
    }
}
