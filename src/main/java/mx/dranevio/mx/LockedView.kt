package mx.dranevio.mx

import android.view.ViewGroup
import android.widget.TextView

/**
 * Fills the container shown while the device is locked.
 */
class LockedView(private val mParentGroup : ViewGroup) {
    init {
        mParentGroup.findViewById<TextView>(R.id.txtLocked).setText(R.string.def_blocked_message)
    }
}
