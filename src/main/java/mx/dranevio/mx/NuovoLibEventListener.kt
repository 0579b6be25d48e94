/*
 * Acts as the SDK event listener and passes events on to app-side listeners registered with add
 * and removed with remove. When the SDK reports that it is waiting for device admin, this object
 * handles the event itself by showing a consent dialog built on the context last given to
 * updateContext. updateContext must therefore be called with a live UI context before that status
 * arrives. Events with no return value reach every listener, while events that return a value are
 * answered by the first listener alone. Exceptions from listeners are swallowed and replaced by
 * false or null.
 */
package mx.dranevio.mx

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.NuovoEventListener
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import java.lang.ref.WeakReference

object NuovoLibEventListener: NuovoEventListener {

    private val TAG = "NUOVOEVENTS"


    /**
     * Held weakly so that a stored Activity can still be garbage collected; get() can then return
     * null.
     */
    private var mUIContext : WeakReference<Context>? = null
    /**
     * Null while no listener is registered; remove sets it back to null when the last one leaves.
     */
    var mListeners:  ArrayList<NuovoEventListener>? = null
    /**
     * Set to true when the library reports that it is initialised, and never reset here.
     */
    var isInitialised : Boolean = false
    /**
     * The consent dialog currently on screen, cleared by either of its buttons.
     */
    private var mDialog: Dialog? = null

    /**
     * Dismisses any open consent dialog first, because it belongs to the old context's window. A
     * null context is stored as a weak reference to null.
     */
    fun updateContext(context: Context?) {
        if(mDialog != null && mDialog!!.isShowing)
            mDialog!!.dismiss();
        mUIContext = WeakReference<Context>(context)
    }

    override fun onLibraryInitialised() {
        isInitialised = true
        Log.i(TAG, "Nuovo Library Initialised")
        try {
            if (mListeners != null) {
                for (listener in mListeners!!) {
                    listener.onLibraryInitialised()
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * WAITING_FOR_DEVICE_ADMIN is handled here and returns true without informing any listener.
     * Other statuses go to the first listener only, and the result is false when there is none.
     * enrollmentStatus must not be null, because the !! in the log line runs outside the try.
     */
    override fun onEnrollmentStatusUpdated(enrollmentStatus: EnrollmentStatus?): Boolean {
        Log.i(TAG, "Status "+ enrollmentStatus!!.code() + " Desc:: " + enrollmentStatus.description())
        try {
            if (enrollmentStatus == EnrollmentStatus.WAITING_FOR_DEVICE_ADMIN){
                showDeviceAdminConsent()
                return true
            } else {
                if (mListeners!= null) {
                    for (listener in mListeners!!) {
                        return listener.onEnrollmentStatusUpdated(enrollmentStatus)
                    }
                }
            }
        } catch (e : Exception) { }
        return false
    }

    /**
     * Returns the first listener's Intent, or null when no listener is registered or that listener
     * throws.
     */
    override fun onDeviceLocked(): Intent? {
        try {
            if (mListeners!= null) {
                for (listener in mListeners!!) {
                    return listener.onDeviceLocked()
                }
            }
        } catch (e : Exception) {}
        return null
    }

    override fun onDeviceUnLocked() {
        try {
            if (mListeners!= null) {
                for (listener in mListeners!!) {
                    listener.onDeviceUnLocked()
                }
            }
        } catch (e : Exception) {}
    }

    /**
     * Follows the same first-listener rule: its boolean is returned and the remaining listeners
     * are skipped.
     */
    override fun postNewReminder(message: Message): Boolean {
        try {
            if (mListeners!= null) {
                for (listener in mListeners!!) {
                    return listener.postNewReminder(message)
                }
            }
        } catch (e : Exception) {}
        return false
    }

    /**
     * Null listeners are ignored. Adding the same listener twice stores it twice, so it is
     * notified twice.
     */
    fun add(listener: NuovoEventListener?) {
        if (mListeners == null) {
            mListeners = ArrayList()
        }
        if (listener != null)
        mListeners!!.add(listener)
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    fun remove(listener: NuovoEventListener?) {
        if (mListeners == null)
            return
        try {
            mListeners!!.remove(listener)
            if (mListeners!!.size == 0)
                mListeners = null
        } catch (e : Exception) {}
    }

    /**
     * updateContext must have been called first, because the !! runs before the try and would
     * throw to the caller. The weakly held context must also still be alive. Builds an untitled
     * dialog from a custom layout with HTML-formatted text.
     */
    private fun showDeviceAdminConsent() {
        val mUIContext = this.mUIContext!!.get();
        try {
            if (mDialog != null && mDialog!!.isShowing) {
                mDialog!!.dismiss()
            }
            val alert: AlertDialog.Builder = AlertDialog.Builder(mUIContext)
            val contentView: View = View.inflate(mUIContext, R.layout.custom_device_admin_consent, null)
            val introText: TextView = contentView.findViewById(R.id.intro)
            val stepOneText: TextView = contentView.findViewById(R.id.step_one_text)
            val stepTwoText: TextView = contentView.findViewById(R.id.step_two_text)
            val noteText: TextView = contentView.findViewById(R.id.note)

            introText.text = Html.fromHtml(mUIContext?.getString(R.string.custom_activate_admin_help))
            stepOneText.text = Html.fromHtml(mUIContext?.getString(R.string.custom_step_one))
            stepTwoText.text = Html.fromHtml(mUIContext?.getString(R.string.custom_step_two))
            noteText.text = Html.fromHtml(mUIContext?.getString(R.string.custom_device_admin_note))
            alert.setView(contentView)
            mDialog = alert.create()
            if (mDialog != null)
                mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (mDialog != null)
                mDialog!!.setCanceledOnTouchOutside(false)
            (mDialog as AlertDialog).setButton(
                AlertDialog.BUTTON_POSITIVE,
                mUIContext!!.getText(R.string.custom_positive_text),
                fun(_: DialogInterface?, _: Int) {
                    // Passes the description string to the SDK to start device-admin activation,
                    // then dismisses and clears mDialog so that the next request builds a fresh
                    // dialog.
                    Nuovo.instance().onActivateDeviceAdmin(
                        mUIContext.getString(R.string.nuovo_device_admin_description)
                    )
                    if (mDialog != null)
                        mDialog!!.dismiss()
                    mDialog = null
                })
            (mDialog as AlertDialog).setButton(
                AlertDialog.BUTTON_NEGATIVE,
                mUIContext.getText(R.string.custom_negative_text),
                fun(_: DialogInterface?, _: Int) {
                    // Reports the cancellation to the SDK and clears the dialog in the same way.
                    Nuovo.instance().onDeviceAdminActivationCancelled()
                    if (mDialog != null)
                        mDialog!!.dismiss()
                    mDialog = null
                })
            // With cancelable false, neither the back button nor an outside touch closes the
            // dialog, so the user must choose one of the two buttons.
            if (mDialog != null)
                mDialog!!.setCancelable(false)
            if (mDialog != null)
                mDialog!!.setCanceledOnTouchOutside(false)
            if (mDialog != null)
                mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
