package app.fragments

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.commands.MessageCommand
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoRemindersActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class MessagesFragmentTest {

    @Test
    fun pushedMessageIsListedWithItsSenderAndTime() {
        TestDevice.ready()
        val fiveMinutesAgo = System.currentTimeMillis() / 1000 - 5 * 60
        MessageCommand().handleBundle(RuntimeEnvironment.getApplication(), Bundle().apply {
            putString("job_id", "7")
            putString("message", """{"body": "Tu pago vence hoy", "sent_at": "$fiveMinutesAgo", "sender": {"id": "1", "name": "soporte"}}""")
        }, null)

        val screen = Robolectric.buildActivity(NuovoRemindersActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        TestDevice.waitFor("the message row") { list.childCount == 1 }

        val row = list.getChildAt(0)
        assertEquals("Soporte", row.findViewById<TextView>(R.id.sender).text.toString())
        assertEquals("Tu pago vence hoy", row.findViewById<TextView>(R.id.content).text.toString())
        assertEquals("5 minutes ago", row.findViewById<TextView>(R.id.sent_at).text.toString())
    }
}
