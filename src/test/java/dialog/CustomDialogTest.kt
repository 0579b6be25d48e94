package dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class CustomDialogTest {

    @Test
    fun rationaleDialogShowsItsTextsAndItsButtonCallsBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var confirmed = false
        PermissionUtils.showRationaleDialog(activity, R.string.nuovo_channel_description, false,
            object : PermissionUtils.PermissionDialogListener() {
                override fun onConfirmed() { confirmed = true }
            })

        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertTrue(dialog.isShowing)
        assertEquals("Permission required", dialog.findViewById<TextView>(R.id.dialog_custom_title).text.toString())
        assertEquals(activity.getString(R.string.nuovo_channel_description), dialog.findViewById<TextView>(R.id.dialog_custom_content).text.toString())
        val ok = dialog.findViewById<Button>(R.id.dialog_custom_confirm)
        assertEquals("OK", ok.text.toString())

        ok.performClick()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }
}
