/*
 * Shared fragment base that ties each subclass to the SDK event bus. It registers in onResume if
 * not already registered and unregisters only in onDestroy, so a paused fragment stays subscribed.
 * Sticky SyncSettingsHolder events arrive on the main thread and are passed to the onSyncSettings
 * hook, and any exception is swallowed.
 */
package app.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.core.StickyEvents
import app.result.SyncSettingsHolder
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseFragment : Fragment() {
    fun inflateLayout(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View {
        // Inflates without attaching to the container, which leaves attachment to the fragment
        // manager, then clears sticky events before the view is returned.
        val view = inflater.inflate(layoutId, container, /*atRoot*/ false)
        StickyEvents.clearStickyEvents()
        return view
    }

    fun hideKeyboard() {
        try {
            val view = requireActivity().currentFocus
            // Only an EditText with focus makes the keyboard hide; any other focused view, or
            // none, leaves it as is.
            if (view is EditText) {
                (requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * By default the back press is reported as handled; WebViewFragment overrides this.
     */
    open fun handleBackPressed(): Boolean {
        return true
    }

    override fun onDestroy() {
        try {
            if (Nuovo.instance().bus().isRegistered(this)) {
                Nuovo.instance().bus().unregister(this)
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Because the subscription is sticky, the last posted holder is delivered as soon as onResume
     * registers the fragment.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    internal open fun onEventMainThread(syncSettingsHolder: SyncSettingsHolder) {
        try {
            onSyncSettings(syncSettingsHolder.settings)
        } catch (e: Exception) {
        }
    }

    open fun onSyncSettings(settings: SyncSettings?) {}

    override fun onResume() {
        super.onResume()
        try {
            if (!Nuovo.instance().bus().isRegistered(this)) {
                Nuovo.instance().bus().register(this)
            }
        } catch (e: Exception) {
        }
    }
}
