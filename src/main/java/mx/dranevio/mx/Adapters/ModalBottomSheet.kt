package mx.dranevio.mx.Adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mx.dranevio.mx.R

/**
 * Bottom sheet with more information about the enrollment, opened from "more info".
 */
class ModalBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.modal_bottom_sheet, container, false)
}
