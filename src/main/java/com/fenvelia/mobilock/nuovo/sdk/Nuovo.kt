package com.fenvelia.mobilock.nuovo.sdk

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import app.checkin.DeviceResetHandler
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.NuovoInternal
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.PhoneCallMonitor
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import errors.SdkException
import kotlin.jvm.JvmStatic

/**
 * Nuovo's gateway to device MDM and its functionality.
 * To utilize this SDK, one needs to initialize it with a [NuovoConfiguration] through [init].
 */
class Nuovo : NuovoInternal() {

    companion object {
        /**
         * Created once when the companion object is initialised; INSTANCE and instance() both
         * return this same object.
         */
        private val sInstance = Nuovo()

        internal val INSTANCE: Nuovo
            get() = sInstance

        @JvmStatic
        fun instance(): Nuovo {
            return INSTANCE
        }
    }

    public override fun init(config: NuovoConfiguration) {
        super.init(config)
    }

    /**
     * Checks if the Nuovo MDM is enrolled on this device or not.
     *
     * @return True if the Nuovo MDM is enrolled on this device, else False.
     *
     */
    fun isEnrolled(): Boolean {
        return super.isEnrolledInternal()
    }

    /**
     * Checks if this device is supported.
     */
    @Throws(SdkException::class)
    public override fun isDeviceSupported(): Boolean {
        return super.isDeviceSupported()
    }

    /**
     * Check if the device can be enrolled into the Nuovo MDM right now.
     *
     * @return True if the device can be enrolled into Nuovo MDM else False.
     */
    @Throws(SdkException::class)
    fun isDeviceReadyForEnrollment(): Boolean {
        return super.canEnrollDeviceNow()
    }

    /**
     * Enroll the device.
     *
     * @param context        Context of the API calling entity.
     * @param enrollmentKey The unique enrollment key required for enrollment.
     */
    @Throws(SdkException::class)
    fun enrollDevice(context: Context, enrollmentKey: String?) {
        super.enrollDeviceInternal(context, enrollmentKey)
    }

    /**
     * Check if the device can be enrolled into the Nuovo MDM in a zero touch manner.
     *
     * @return True if the device can be enrolled into Nuovo MDM else False.
     */
    fun canAutoEnroll(): Boolean {
        return super.canAutoEnrollInternal()
    }

    /**
     * Enroll the device with no user input. See [NuovoInternal.canAutoEnrollInternal]
     *
     * @param context Context of the API calling entity.
     */
    @Throws(SdkException::class)
    fun autoEnrollDevice(context: Context) {
        super.autoEnrollInternal(context)
    }

    /**
     * Returns the information of the device.
     */
    fun getDeviceInfo(): NUDeviceInfo {
        return super.deviceInfoInternal()
    }

    /**
     * Used to inquire what enrollment mode shall be chosen on this device when it is enrolled.
     */
    @Throws(SdkException::class)
    fun getPossibleEnrollmentMode(): EnrollmentMode {
        return super.possibleEnrollmentModeInternal()
    }

    /**
     * Launches the device Phone app.
     */
    fun launchPhone(): Boolean {
        // A null dialer package, or one without a launch intent, makes launchPackage throw; the
        // catch below turns that into a log, a toast and false.
        try {

            // Launch Phone App
            launchPackage(DeviceUtils.getDialerPackageName(context()))

            return true

        } catch (e: Exception) {

            AppLogger.logger.error(e, "Exception while launching Phone app")
            Toast.makeText(instance().context(), R.string.nuovo_cannot_launch_phone, Toast.LENGTH_LONG).show()
            return false
        }
    }

    /**
     * Checks whether the EULA is accepted by the end-user or not.
     *
     * @return EULA accepted or not.
     */
    public override fun isEULAAccepted(): Boolean {
        return super.isEULAAccepted()
    }

    /**
     * Displays the EULA to the end-user.
     */
    public override fun showEULA() {
        AppLogger.logger.info("MAIN EULA TRIGGER")
        super.showEULA()
    }

    /**
     * Activates the Samsung Knox license.
     */

    public override fun activateKnoxLicense(): Boolean {
        return super.activateKnoxLicense()
    }

    public override fun isKnoxActivated(): Boolean {
        return super.isKnoxActivated()
    }

    fun onActivateDeviceAdmin(deviceAdminExplanationString: String) {

        try {

            // An enrolled device gets no admin activation prompt. Any exception is printed and
            // swallowed, so callers never see a failure.
            if (isEnrolled()) {
                return
            }

            EnrollmentUi.launchAdminActivation(deviceAdminExplanationString)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Call back to notify if the user cancelled the device admin activation
     */
    fun onDeviceAdminActivationCancelled() {

        try {
            // Cancellation is reported only before enrollment, so an enrolled device never gets
            // the cancelled status from here. Exceptions are ignored.
            if (isEnrolled()) {
                return
            }

            EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.ENROLLMENT_CANCELLED_BY_USER)
        } catch (e: Exception) {
            // Ignore
        }

    }

    /**
     * Launches the Wi-Fi settings.
     */
    fun openWifiSettings(): Boolean {
        return super.openWifiSettingsInternal()
    }

    /**
     * Refreshes the device policies.
     */
    fun refresh(): Boolean {
        return super.refreshInternal()
    }

    /**
     * Triggers a lock state recovery.
     */
    fun recover() {
        DevicePolicyController.runRecovery(true)
    }

    /**
     * Checks if the Nuovo MDM controlled apps are locked.
     */
    fun isLocked() : Boolean {
        return super.isLockedInternal()
    }

    /**
     * Returns the MDM SDK type, i.e. Android Enterprise MDM or Samsung Knox MDM.
     *
     * @return SDK type for current device.
     */
    fun sdkType(): SDK_TYPE {
        return DevicePolicyController.getSdkType()
    }

    fun reset() {
        DeviceResetHandler.handleDeathOrder()
    }

    /**
     * Uploads the artifacts captured on the device in the Nuovo console.
     */
    fun uploadLogs(): Boolean {
        return super.uploadLogsInternal()
    }

    /**
     * Check if additional setup screen for Samsung Knox provisioning shall be shown.
     */
    public override fun shouldShowAdditionalSetupScreen(): Boolean {
        return super.shouldShowAdditionalSetupScreen()
    }

    /**
     * Display additional setup screen for Samsung Knox provisioning.
     *
     * @return True if additional setup screen is shown else False.
     */
    public override fun showAdditionalSetupScreen(): Boolean {
        return super.showAdditionalSetupScreen()
    }

    /**
     * Checks if the device has been rooted.
     *
     * @return Device is rooted or not.
     */
    public override fun isDeviceRooted(): Boolean {
        return super.isDeviceRooted()
    }

    /**
     * Dial a phone number on a device where the Nuovo MDM is enrolled.
     *
     * @param phoneNumber The phone number to dial.
     * @return True if the phone number has been dialed else False.
     */

    fun dialPhone(phoneNumber: String): Boolean {
        try {
            // Empty input returns false before the device flag is set or anything is dialed.
            if (TextUtils.isEmpty(phoneNumber)) {
                AppLogger.logger.info("Phone number is empty")
                return false
            }

            // Set before dialing and not cleared here, even when no dialer resolves or a later
            // step throws.
            DevicePolicyController.setOutgoingCallsAllowed(true)

            // Trim leading and trailing whitespace and control characters
            var st = 0
            // Characters at or below ' ' (spaces and control characters) are skipped from the
            // front first, then from the back; inner ones stay. For example " 555 123\n" ends with
            // st=1 and end=7, giving "555 123". All-blank input leaves st past end and an empty
            // number.
            var end = phoneNumber.length - 1

            var start_flag = false

            while (st <= end) {
                val st_end = if (!start_flag) st else end

                val match = phoneNumber[st_end] <= ' '

                if (!start_flag) {
                    if (match == false)
                        start_flag = true
                    else
                        st++
                } else {
                    if (match == false)
                        break
                    else
                        end--;
                }
            }

            val substring = phoneNumber.subSequence(st, end + 1).toString()

            val uri = Uri.parse("tel:" + substring)
            val callIntent = Intent(Intent.ACTION_CALL, uri)

            // When nothing resolves, no call starts and false is returned; the receiver is still
            // registered.
            if (callIntent.resolveActivity(context().packageManager) != null) {
                callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

                // ActivityOptions.setLockTaskEnabled exists only from Android 9 (API 28) on, and
                // it is requested only when lock task is permitted, so the call can start inside
                // lock task mode. If that launch throws, it is retried without options.
                if (!SdkVersions.isPieOrLater() || !AdminHelper.isLockTaskPermitted()) {
                    context().startActivity(callIntent)
                } else {
                    try {
                        val activityOptions = ActivityOptions.makeBasic()
                        activityOptions.setLockTaskEnabled(true)
                        context().startActivity(callIntent, activityOptions.toBundle())
                    } catch (ex: Exception) {
                        context().startActivity(callIntent)
                    }

                }

                AppLogger.logger.info("Launched phone with number")

            } else {
                AppLogger.logger.info("Resolve activity not found for dial phone")
                PhoneCallMonitor.registerReceiver()
                return false
            }

            PhoneCallMonitor.registerReceiver()

            return true

        } catch (e: Exception) {

            AppLogger.logger.error(e, "Exception while dial phone")
            return false
        }

    }

    /**
     * Throws NullPointerException when packageName is null or has no launch intent; callers must
     * catch it, as launchPhone does.
     */
    private fun launchPackage(packageName: String?) {
        val packageManager = context().packageManager
        val intent = if (packageName == null) null else packageManager.getLaunchIntentForPackage(packageName)

        intent!!.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        }

        // Same rule as dialPhone: use lock-task options only on Android 9 or later with lock task
        // permitted. Otherwise, or if that launch fails, do a plain launch.
        if (!SdkVersions.isPieOrLater() || !AdminHelper.isLockTaskPermitted()) {
            context().startActivity(intent)
            return
        }
        try {
            val activityOptions = ActivityOptions.makeBasic()
            activityOptions.setLockTaskEnabled(true)
            context().startActivity(intent, activityOptions.toBundle())

        } catch (ex: Exception) {
            context().startActivity(intent)
        }

    }

    fun launchOfflinePage(): Boolean {
        return super.launchOfflinePageInternal()
    }
}
