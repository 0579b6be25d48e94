/*
 * Carries out a reset order by asking the policy controller to reset the device on an IO thread;
 * once that emits a result, it marks the enrollment as deleted and wipes app data. onErrorComplete
 * swallows errors from the reset stream, so onDeviceDeleted runs only when a value is emitted, and
 * exceptions thrown while setting up the call are only logged.
 */
package app.checkin

import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * This is a controlled way to handle death orders for a device.
 *
 */
object DeviceResetHandler {
    fun handleDeathOrder() {
        AppLogger.logger.c("Received Death orders, Killing self")
        try {
            DevicePolicyController.resetDevice()!!
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe { onDeviceDeleted(it) }
        } catch (e: Exception) {
            AppLogger.logger.b(e, "Exception while resetting device:")
        }

    }

    private fun onDeviceDeleted(deleted: Boolean?) {
        EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.DEVICE_DELETED)
        DeviceUtils.resetAppDataInBackground()
    }
}
