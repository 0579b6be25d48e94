/*
 * Relays enrollment and lock events between the SDK and the host app's NuovoEventListener, and
 * shows the enrollment dialogs. The host calls setContext first. handleEnrollmentStatus then logs
 * the status and uploads logs for a user cancellation or for a failure other than code 2001. Next
 * it gives the listener a chance to take the status, and then runs a default action: a progress,
 * message or admin-consent dialog. A single shared dialog field holds whichever dialog is current,
 * and each new dialog dismisses the one already showing. The consent dialog leads either to the
 * system device-admin screen or back into handleEnrollmentStatus as a user cancellation, which
 * schedules an app-data reset five seconds later.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal

import android.app.AlertDialog
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import app.checkin.NotificationHelper
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.logs.LogUploader
import app.policy.DeviceAuthToken
import app.result.MessageHolder
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.NuovoEventListener
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import org.greenrobot.eventbus.NoSubscriberEvent
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Helper class to interact with the client and external entities
 * Holds the client's event listener and shows the enrollment dialogs
 */
object EnrollmentUi {
    /**
     * Host callback; while null, the notify methods do nothing, getLockIntent returns null, and
     * every status gets its default action.
     */
    private var listener: NuovoEventListener? = null
    /**
     * The one dialog owned here; every show path replaces it, and the alert buttons set it back to
     * null after dismissing.
     */
    private var dialog: Dialog? = null
    /**
     * Held weakly so an activity is not kept alive by this object. The dialog paths dereference it
     * with !!, so setContext must run before a status reaches a dialog branch; in the error and
     * consent paths that dereference sits outside the try and would propagate.
     */
    private var contextRef: WeakReference<Context>? = null

    fun setListener(listener: NuovoEventListener?) {
        this.listener = listener
    }

    /**
     * Returns whatever intent the listener supplies for the locked state, or null when no listener
     * is set.
     */
    fun getLockIntent(): Intent? {
        return listener?.onDeviceLocked()
    }

    fun notifyDeviceUnlocked() {
        listener?.onDeviceUnLocked()
    }

    /**
     * Dismisses a showing dialog before switching, so no dialog stays tied to the previous
     * context; a null context is stored as an empty weak reference.
     */
    fun setContext(context: Context?) {
        if (dialog?.isShowing == true) dialog?.dismiss()
        contextRef = WeakReference(context)
    }

    /**
     * Uploads only when a device auth token exists; without one it just logs, and a null uploader
     * also means nothing is sent.
     */
    private fun uploadLogs() {
        if (DeviceAuthToken.hasToken()) {
            AppLogger.d("--------------Uploading logs --------------")
            LogUploader.get()?.requestUpload(false)
        } else {
            AppLogger.d("Not able to upload the logs")
        }
    }

    /**
     * Works in three stages: logging with log upload, the listener callback, then the default
     * action for the status. Exceptions in the logging stage are swallowed so the callback and
     * dialogs still run.
     */
    fun handleEnrollmentStatus(status: EnrollmentStatus): Boolean {
        try {
            AppLogger.d(
                "Enrollment status to return -> Status = %s, Code = %s",
                status.description(),
                status.code()
            )

            when (status) {
                EnrollmentStatus.ENROLLMENT_CANCELLED_BY_USER -> {
                    AppLogger.d("Enrollment canceled by User")
                    uploadLogs()//Send Logs
                }
                EnrollmentStatus.FAILED -> {
                    // Code 2001 is the case later shown as the no-internet message, so it skips
                    // the failure log and the upload.
                    if (status.code() != 2001) {
                        val message =
                            Nuovo.instance().context()?.getString(
                                R.string.nuovo_device_enrollment_failed,
                                status.code(),
                                status.description()
                            )
                        AppLogger.d(message)
                        uploadLogs()//Send Logs
                    }
                }
                else -> {
                    //do nothing
                }
            }
        } catch (error: Exception) {
            //Failures while logging the status are ignored
        }

        //Fetch Context Once
        val context = Nuovo.instance().context()

        //Enrollment status callback
        val isMessageOverriden = listener?.onEnrollmentStatusUpdated(status) ?: false

        //Default actions
        when (status) {
            // The progress dialog appears for these three statuses even when the listener returned
            // true; the override flag only suppresses the message dialogs below.
            EnrollmentStatus.KNOX_ACTIVATION_COMPLETE,
            EnrollmentStatus.KNOX_ACTIVATION_IN_PROGRESS,
            EnrollmentStatus.IN_PROGRESS -> {
                context?.getString(R.string.nuovo_progress)
                try {
                    val activ = contextRef!!.get()

                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }

                    // activ!! turns an unset or cleared context into an exception, which the catch
                    // below logs instead of showing anything.
                    dialog = Dialog(activ!!)
                    dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // The window fills the screen width and wraps its height; the layout params
                    // passed to setContentView apply the same sizing to the inflated view.
                    dialog?.window!!.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    val progress = View.inflate(
                        activ, R.layout.enrollment_progress,
                        null
                    )
                    dialog?.setContentView(
                        progress,
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                    // Neither back nor an outside touch closes it; it stays until another status
                    // replaces it, setContext is called, or a cancellation dismisses it.
                    dialog?.setCancelable(false)
                    dialog?.setCanceledOnTouchOutside(false)
                    dialog?.show()
                    AppLogger.d("Showing progress dialog")
                } catch (e: Exception) {
                    AppLogger.e(e, "Exception while showing progress dialog")
                    e.printStackTrace()
                }
            }
            EnrollmentStatus.FAILED -> {
                if (!isMessageOverriden) {
                    // Example: FAILED with code 2001 shows the no-internet text, while any other
                    // code, say 500, is formatted together with its description into the
                    // enrollment-failed string.
                    val errMessage = if (status.code() == 2001) {
                        context?.getString(R.string.nuovo_no_internet)
                    } else {
                        context?.getString(
                            R.string.nuovo_device_enrollment_failed,
                            status.code(),
                            status.description()
                        )
                    }

                    showErrorDialog(errMessage)
                }
            }
            // Shows the two-step consent dialog that leads to the system device-admin screen.
            EnrollmentStatus.WAITING_FOR_DEVICE_ADMIN -> {
                if (!isMessageOverriden)
                    showAdminConsentDialog()
            }
            // ENROLLED reuses showErrorDialog as a plain message box with only an OK button.
            EnrollmentStatus.ENROLLED -> {
                if (!isMessageOverriden) {
                    val message = context?.getString(R.string.nuovo_device_enrolled)
                    showErrorDialog(message)
                }
            }
            EnrollmentStatus.DEVICE_NOT_SUPPORTED -> {
                if (!isMessageOverriden) {
                    val message = context?.getString(R.string.nuovo_device_not_supported)
                    showErrorDialog(message)
                }
            }
            EnrollmentStatus.NOT_READY_FOR_INLINE_ENROLLMENT -> {
                if (!isMessageOverriden) {
                    val message = context?.getString(R.string.nuovo_device_not_ready)
                    showErrorDialog(message)
                }
            }
            // Cancellation runs whatever the listener returned: any held dialog is dismissed, then
            // app data is reset five seconds later on an IO thread.
            EnrollmentStatus.ENROLLMENT_CANCELLED_BY_USER -> {
                try {
                    if (dialog != null) {
                        AppLogger.d("Stopping progress dialog")
                        dialog!!.dismiss()
                    }
                } catch (e: Exception) {
                    AppLogger.e(e, "Exception while stopping progress dialog")
                }

                //Delay the actual action by some time
                CompletableSchedulers.delayOnIoThread(5, TimeUnit.SECONDS, EnrollmentCleanupTask())
            }
            else -> {

            }
        }
        // The result is false for every status and every listener answer.
        return false
    }

    /**
     * The listener may take the message first. Otherwise a sticky MessageHolder goes on the bus
     * when a subscriber exists, so later subscribers still receive it; with no subscriber,
     * NotificationHelper gets it wrapped in a NoSubscriberEvent, the same type EventBus itself
     * posts for unhandled events.
     */
    fun dispatchMessage(message: Message) {
        val isRequestOveriden = listener?.postNewReminder(message) ?: false
        if (!isRequestOveriden) {
            if (Nuovo.instance().bus().hasSubscriberForEvent(MessageHolder::class.java))
                Nuovo.instance().bus().postSticky(MessageHolder(message))
            else {
                NotificationHelper.onMessageEvent(
                    NoSubscriberEvent(
                        Nuovo.instance().bus(),
                        MessageHolder(message)
                    )
                )
            }
        }
    }

    fun notifyLibraryInitialised() {
        listener?.onLibraryInitialised()
    }

    /**
     * Scheduled by the cancellation branch with a five-second delay; runAction clears the app data
     * in the background through DeviceUtils.
     */
    class EnrollmentCleanupTask : ActionObserver() {
        override fun runAction() {
            DeviceUtils.resetAppDataInBackground()
        }
    }

    /**
     * The context is read before the try, so a null contextRef throws to the caller rather than
     * being logged.
     */
    private fun showAdminConsentDialog() {
        val context = contextRef!!.get()

        try {

            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }

            val admin_builder = AlertDialog.Builder(context)
            val admin_layout = View.inflate(context, R.layout.device_admin_consent, null)
            val intro_text = admin_layout.findViewById<View>(R.id.intro) as TextView
            val step_one = admin_layout.findViewById<View>(R.id.step_one_text) as TextView
            val step_two = admin_layout.findViewById<View>(R.id.step_two_text) as TextView
            // Each string passes through Html.fromHtml, so any markup in it is rendered in the
            // text views.
            intro_text.text =
                Html.fromHtml(context?.getString(R.string.nuovo_activate_admin_help))
            step_one.text = Html.fromHtml(context?.getString(R.string.nuovo_knox_step_one))
            step_two.text = Html.fromHtml(context?.getString(R.string.nuovo_knox_step_two))
            admin_builder.setView(admin_layout)
            dialog = admin_builder.create()
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog?.setCanceledOnTouchOutside(false)
            (dialog as AlertDialog).setButton(
                AlertDialog.BUTTON_POSITIVE,
                context!!.getText(R.string.nuovo_understand)
            )
            { _, _ ->
                launchAdminActivation(context.getString(R.string.nuovo_device_admin_description))
                // Clearing the field after dismissal records that no dialog is held any more.
                dialog?.dismiss()
                dialog = null
            }
            (dialog as AlertDialog).setButton(
                AlertDialog.BUTTON_NEGATIVE,
                context.getText(R.string.nuovo_cancel)
            ) { _, _ ->
                dialog?.dismiss()
                dialog = null
                // Cancel re-enters handleEnrollmentStatus as a user cancellation, which logs,
                // uploads logs, notifies the listener and schedules the reset.
                handleEnrollmentStatus(EnrollmentStatus.ENROLLMENT_CANCELLED_BY_USER)
            }
            // Back cannot dismiss it, so the user has to choose one of the two buttons.
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()

            AppLogger.d("Showing admin dialog")
        } catch (e: Exception) {
            AppLogger.e(e, "Exception while showing admin dialog")
            e.printStackTrace()
        }
    }

    /**
     * Shows the message in a dialog with only an OK button; it is also used for success,
     * unsupported-device and not-ready messages.
     */
    private fun showErrorDialog(message: String?) {
        val context = contextRef!!.get()
        try {
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }
            dialog = AlertDialog.Builder(context).create()
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            (dialog as AlertDialog).setMessage(message)
            dialog?.setCanceledOnTouchOutside(false)
            (dialog as AlertDialog).setButton(
                AlertDialog.BUTTON_POSITIVE, context!!.getText(R.string.nuovo_ok)
            ) { _, _ ->
                dialog?.dismiss()
                dialog = null
            }
            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
            AppLogger.d("Showing error message dialog")
        } catch (e: Exception) {
            AppLogger.e(e, "Exception while showing error message dialog")
            e.printStackTrace()
        }
    }

    /**
     * Opens the system screen that asks the user to activate this app's admin component. Any
     * error, including a null contextRef, is caught and only logged.
     */
    fun launchAdminActivation(deviceAdminExplanationString: String) {
        try {
            val context = contextRef!!.get()
            val i = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            i.putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                AdminHelper.getAdminComponent()
            )
            i.putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION, context?.getString(
                    R.string.nuovo_device_admin_description
                )
            )
            context?.startActivity(i)
            AppLogger.d("Started admin activation activity")
        } catch (e: Exception) {
            AppLogger.e(e, "Exception while launching admin activity")
        }
    }
}
