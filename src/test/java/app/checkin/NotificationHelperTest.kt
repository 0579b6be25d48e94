package app.checkin

import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.fenvelia.mobilock.nuovo.sdk.internal.commands.MessageCommand
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class NotificationHelperTest {

    @Test
    fun pushedMessageWithNoScreenOpenIsPostedAsAReminderOnItsChannel() {
        TestDevice.ready()
        val app = RuntimeEnvironment.getApplication()
        MessageCommand().handleBundle(app, Bundle().apply {
            putString("message", """{"body": "Tu pago vence hoy", "sent_at": "1700000000", "sender": {"id": "1", "name": "soporte"}}""")
        }, null)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        TestDevice.waitFor("the reminder") { notifications.getNotification(10003) != null }
        val reminder = notifications.getNotification(10003)
        assertEquals("Reminders", reminder.channelId)
        assertEquals("New message from Soporte", reminder.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Tu pago vence hoy", reminder.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
    }
}
