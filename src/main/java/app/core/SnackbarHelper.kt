/*
 * Builds and shows coloured Snackbars attached to an Activity's content view. Error variants use a
 * red background resource and success variants a green one, all with white text. Every show method
 * reaches makeSnackbar, which can return null when construction fails; callers then skip any extra
 * setup and return that null. The resource-id variants resolve text with getString and delegate to
 * the String versions. The action and callback variants attach a click handler that forwards to an
 * optional SettingsOpener, or a visibility callback, before showing.
 */
package app.core

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils.SettingsOpener

object SnackbarHelper {

    fun showError(context: Activity, message: String): Snackbar? {
        val snackbar = makeSnackbar(context, message,
                R.color.mobilock_red, Color.WHITE, Snackbar.LENGTH_SHORT)
        snackbar?.show()
        return snackbar
    }

    /**
     * Same as showError, but it lets the message wrap to at most seven lines. A null snackbar or a
     * missing text view falls into the empty catch and keeps the default line limit.
     */
    fun showMultilineError(context: Activity, message: String): Snackbar? {
        val snackbar = makeSnackbar(context, message,
                R.color.mobilock_red, Color.WHITE, Snackbar.LENGTH_SHORT)
        try {
            val snackbarTextView =
                    snackbar!!.view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
            snackbarTextView.maxLines = 7
        } catch (e: Exception) { }
        snackbar?.show()
        return snackbar
    }

    fun showSuccess(context: Activity, message: String): Snackbar? {
        val snackbar = makeSnackbar(context, message,
                R.color.green, Color.WHITE, Snackbar.LENGTH_SHORT)
        snackbar?.show()
        return snackbar
    }

    /**
     * duration takes Snackbar.LENGTH_SHORT, LENGTH_LONG, LENGTH_INDEFINITE or a positive number of
     * milliseconds.
     */
    fun showErrorFor(context: Activity, message: String, duration: Int): Snackbar? {
        val snackbar = makeSnackbar(context, message,
                R.color.mobilock_red, Color.WHITE, duration)
        snackbar?.show()
        return snackbar
    }

    /**
     * The resource is resolved here with the Activity, so an invalid id throws
     * Resources.NotFoundException to the caller rather than being caught inside makeSnackbar.
     */
    fun showErrorResource(activity: Activity, messageResId: Int): Snackbar? {
        val message = activity.getString(messageResId)
        return showError(activity, message)
    }

    /**
     * Resolves both the message and the action label from resources. Tapping the action calls
     * openSettings on settingsOpener when one is given, and visibilityChangeListener receives the
     * shown and dismissed callbacks. The action text is white to match the message.
     */
    fun showErrorWithAction(activity: Activity, messageRes: Int, actionRes: Int,
                            duration: Int, visibilityChangeListener: BaseTransientBottomBar.BaseCallback<Snackbar>,
                            settingsOpener: SettingsOpener?): Snackbar? {
        val message = activity.getString(messageRes)
        val snackbar = makeSnackbar(activity, message, R.color.mobilock_red, Color.WHITE, duration)
        if (snackbar != null) {
            val action = activity.getString(actionRes)
            snackbar.setAction(action) { view -> onActionClick(settingsOpener, view) }
            snackbar.addCallback(visibilityChangeListener)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.show()
        }
        return snackbar
    }

    fun showSuccessFor(context: Activity, message: String, duration: Int): Snackbar? {
        val snackbar = makeSnackbar(context, message,
                R.color.green, Color.WHITE, duration)
        snackbar?.show()
        return snackbar
    }

    /**
     * The clicked view is not used; with a null opener the tap calls nothing here.
     */
    private fun onActionClick(settingsOpener: SettingsOpener?, v: View) {
        settingsOpener?.openSettings()
    }

    fun showMultilineErrorResource(activity: Activity, messageResId: Int): Snackbar? {
        val message = activity.getString(messageResId)
        return showMultilineError(activity, message)
    }

    /**
     * Registers visibilityChangeListener so it hears onShown and onDismissed. Nothing is
     * registered when creation failed.
     */
    fun showErrorWithCallback(activity: Activity, message: String,
                              visibilityChangeListener: BaseTransientBottomBar.BaseCallback<Snackbar>): Snackbar? {
        val snackbar = makeSnackbar(activity, message,
                R.color.mobilock_red, Color.WHITE, Snackbar.LENGTH_SHORT)
        if (snackbar != null) {
            snackbar.addCallback(visibilityChangeListener)
            snackbar.show()
        }
        return snackbar
    }

    /**
     * Integer codes for button choices; -1 and -2 equal DialogInterface.BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    interface SnackbarConstants {
        companion object {
            const val POSITIVE_BUTTON = -1
            const val NEGATIVE_BUTTON = -2
            const val NONE = 0
        }
    }

    /**
     * Anchors to android.R.id.content, so the Activity's content view must exist. backgroundRes is
     * a resource id applied with setBackgroundResource, while textColor is a literal colour int.
     * Any exception, such as a failed cast of the text view, is logged and the snackbar built so
     * far is returned. That value is null if make itself threw, or a partly styled bar if a later
     * step threw.
     */
    private fun makeSnackbar(activity: Activity, message: String,
                             backgroundRes: Int, textColor: Int, duration: Int): Snackbar? {
        var snackbar: Snackbar? = null
        try {
            snackbar = Snackbar.make(activity.findViewById<View>(android.R.id.content), message, duration)
            val view = snackbar.view
            val textView = view.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
            view.setBackgroundResource(backgroundRes)
            textView.setTextColor(textColor)
            snackbar.show()
        } catch (e: Exception) {
            AppLogger.logError("Exception generating snackbar", e.message)
        }
        return snackbar
    }
}
