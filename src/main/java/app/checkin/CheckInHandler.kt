/*
 * Reacts to the check-in lifecycle. scheduleCheckIn starts the background check-in work, and the
 * bus subscriptions on this object handle the result events from that and from later stages. A
 * successful check-in may lead to extra setup, the EULA and a battery exemption request, and then
 * either to license activation or straight to the confirm step; activation events also end in the
 * confirm step. Confirm success marks the device as enrolled, while exception and failure results
 * become a FAILED status with a code, followed by an app data reset five seconds later. Every
 * subscription is sticky, so the latest sticky event of each type is still delivered when the
 * object registers.
 */
package app.checkin

import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.CheckInWorker
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.ConfirmCheckinWorker
import app.policy.DeviceAuthToken
import app.result.ApiError
import app.result.CheckInResult
import app.result.ConfirmCheckinSuccessEvent
import result.EnterpriseLicenseActivatedEvent
import app.result.ExceptionResult
import app.result.FailureResult
import app.result.KnoxActivationErrorEvent
import app.core.ActionObserver
import app.core.ApiException
import app.core.CompletableSchedulers
import app.core.SetupGate
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Handler to handle CheckIn logic.
 */
object CheckInHandler {
    /**
     * Registration happens on first access to the object, so no handler runs until something
     * references CheckInHandler; the sticky subscriptions then receive any pending sticky events
     * at that point.
     */
    init {
        Nuovo.instance().bus().register(this)
    }

    /**
     * Schedule a CheckIn Job
     */
    fun scheduleCheckIn() {
        // Any exception here is only logged, which leaves the UI at IN_PROGRESS with no retry from
        // this method.
        try {
            AppLogger.logger.c("Scheduling a CheckIn Job")
            EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.IN_PROGRESS)
            // Background data is allowed before check-in only when an auth token is already
            // stored; the success handler later allows it unconditionally.
            DevicePolicyController.setBackgroundDataAllowed(DeviceAuthToken.hasToken())

            CheckInWorker.Companion.schedule()
        } catch (e: Exception) {
            AppLogger.logger.c("Exception in scheduling CheckIn Job %s", e)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onCheckinSuccess(event: CheckInResult?) {
        // All post-check-in steps run inside one ActionObserver on the main thread, in the order
        // written below.
        CompletableSchedulers.runOnMainThread(object : ActionObserver() {
            override fun runAction() {
                AppLogger.logger.c("Received CheckInSuccess event")

                val needsAdditionalPerms = DeviceUtils.needsAdditionalPermissions()
                // Additional setup takes priority: when it is needed, the EULA branch is skipped
                // entirely for this event.
                if (needsAdditionalPerms) {
                    SetupGate.helper.launchAdditionalSetup()
                } else if (SetupGate.helper.shouldShowEula()) {
                    // Show the EULA unless a Samsung device still needs license activation
                    if (!DeviceUtils.isSamsung() || !DevicePolicyController.needsLicenseActivation() || !DeviceUtils.isSamsung()) {
                        Nuovo.INSTANCE.showEULA()
                    }
                }

                // The battery optimization check runs only on Marshmallow or later, so on older
                // releases the exemption is never requested.
                if (SdkVersions.isMarshmallowOrLater()) {
                    val isWhiteListedFromBatteryOptmizations = DeviceUtils.isIgnoringBatteryOptimizations(Nuovo.INSTANCE.context(), Nuovo.INSTANCE.context().packageName)
                    if (!isWhiteListedFromBatteryOptmizations) {
                        AppLogger.logger.c("Checkin Complete, Going to ask battery optimization permission")
                        DeviceUtils.requestBatteryOptimizationExemption(Nuovo.INSTANCE.context())
                    }
                }
                DevicePolicyController.setBackgroundDataAllowed(true)

                // A three-way split: with no admin yet it waits, with an active admin but no
                // stored is_license_activated flag it starts activation, and otherwise it
                // schedules the confirm step, just as it does when no activation is needed.
                if (DevicePolicyController.needsLicenseActivation()) {
                    AppLogger.logger.c("ELM:: Checkin Complete, shouldActivateLicense true")
                    if (!AdminHelper.isAdminActive()) {
                        AppLogger.logger.c("ELM:: Checkin Complete, Waiting for Device Admin Activation")

                        EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.WAITING_FOR_DEVICE_ADMIN)
                    } else if (AdminHelper.isAdminActive() && !SecurePreferences.getBoolean("is_license_activated")) {
                        EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.KNOX_ACTIVATION_IN_PROGRESS)
                        AppLogger.logger.c("ELM:: Checkin Complete and admin also activated, Going to activate lincese")
                        // Activation finishes asynchronously, and its outcome arrives as
                        // EnterpriseLicenseActivatedEvent or KnoxActivationErrorEvent, both
                        // handled below.
                        DevicePolicyController.scheduleLicenseActivation()
                    } else {
                        ConfirmCheckinWorker.Companion.schedule()
                    }
                } else {
                    AppLogger.logger.c("ELM:: Checkin Complete, shouldActivateLicense false")
                    ConfirmCheckinWorker.Companion.schedule()
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: ExceptionResult) {
        AppLogger.logger.c("Received CheckInError event")
        reportCheckInError(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: EnterpriseLicenseActivatedEvent?) {
        AppLogger.logger.c("Received EnterpriseLicenseActivated event")
        // The confirm step is scheduled whether the self-permission grant succeeds or fails, so a
        // grant error never stops enrollment; the status update and EULA launch below run at once,
        // without waiting for the grant.
        DevicePolicyController.grantSelfPermissionAsync().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(object : SingleObserver<Any> {
            override fun onError(e: Throwable) {
                ConfirmCheckinWorker.Companion.schedule()
            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onSuccess(o: Any) {
                ConfirmCheckinWorker.Companion.schedule()
            }
        })

        EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.KNOX_ACTIVATION_COMPLETE)

        if (SetupGate.helper.shouldShowEula()) {
            // The stored eula_url is opened with a setup query appended, the same launch the
            // device-owner path uses after an activation error.
            SetupGate.helper.launchWebview(Nuovo.INSTANCE.context(), SecurePreferences.getString("eula_url", null) + "&&q=setup", true)
        }
    }

    /**
     * Maps an error to a FAILED status. An HTTP error supplies its response code and message, so a
     * 500 response yields code 500. An IOException or ApiException cause gives 2001 with no
     * description, and any other Exception cause gives 2000 with its message. If reading these
     * throws, the status falls back to 2000 with the cause message. With no HTTP error and a null
     * or non-Exception cause, no code is set.
     */
    private fun reportCheckInError(error: ApiError) {
        val status = EnrollmentStatus.FAILED

        try {
            if (error.hasHttpError()) {
                val code = error.httpError!!.code()
                status.setCode(code)
                status.setDescription(error.getErrorMessage())
            } else if (error.cause is IOException || error.cause is ApiException) {
                status.setCode(2001)
            } else if (error.cause is Exception) {
                status.setCode(2000)
                status.setDescription(error.cause!!.message)
            }
        } catch (e: Exception) {
            status.setCode(2000)
            status.setDescription(if (error.cause != null) error.cause!!.message else null)
        }

        EnrollmentUi.handleEnrollmentStatus(status)
        // The reset is deferred five seconds and runs on an IO thread, after the failed status has
        // already been handed to the UI.
        CompletableSchedulers.delayOnIoThread(5, TimeUnit.SECONDS, object : ActionObserver() {
            override fun runAction() {
                DeviceUtils.resetAppDataInBackground()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: KnoxActivationErrorEvent?) {
        AppLogger.logger.c("Received EnterpriseLicenseActivationError event")

        // The activation failure is first shown as FAILED with code 2003 and description UNKNOWN,
        // even on the device-owner path that then goes on to confirm.
        val status = EnrollmentStatus.FAILED
        status.setCode(2003)
        status.setDescription("UNKNOWN")
        EnrollmentUi.handleEnrollmentStatus(status)

        // A device owner continues enrollment despite the activation error: it grants self
        // permission, schedules the confirm step on either outcome, and returns before any reset.
        if (AdminHelper.isDeviceOwner()) {
            DevicePolicyController.grantSelfPermissionAsync().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(object : SingleObserver<Any> {
                override fun onError(e: Throwable) {
                    ConfirmCheckinWorker.Companion.schedule()

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onSuccess(o: Any) {
                    ConfirmCheckinWorker.Companion.schedule()

                }
            })

            if (SetupGate.helper.shouldShowEula()) {
                SetupGate.helper.launchWebview(Nuovo.INSTANCE.context(), SecurePreferences.getString("eula_url", null) + "&&q=setup", true)
            }
            return
        }

        // For other devices a sticky ExceptionResult is posted, which this object's own handler
        // turns into a second FAILED status through reportCheckInError, with its own delayed reset
        // in addition to the one scheduled here.
        Nuovo.instance().bus().postSticky(ExceptionResult(Exception("Knox activation failed")))
        CompletableSchedulers.delayOnIoThread(5, TimeUnit.SECONDS, object : ActionObserver() {
            override fun runAction() {
                DeviceUtils.resetAppDataInBackground()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: ConfirmCheckinSuccessEvent?) {
        AppLogger.logger.c("Received ConfirmCheckInSuccess event")

        // Enrollment is updated with false before ENROLLED is shown; the user-present receiver
        // makes the same call when the device is locked.
        NuovoController.updateEnrollment(false)
        EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.ENROLLED)

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(event: FailureResult) {
        AppLogger.logger.c("Received ConfirmCheckInError event")
        reportCheckInError(event)
    }
}
