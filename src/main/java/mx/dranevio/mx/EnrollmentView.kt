package mx.dranevio.mx

import android.view.ViewGroup
import android.widget.TextView

/**
 * Fills the post-enrollment container shown once the device is enrolled.
 */
class EnrollmentView(private val mParentGroup : ViewGroup) {
    init {
        mParentGroup.findViewById<TextView>(R.id.txtEnrolled).setText(R.string.device_already_enrolled)
    }
}
