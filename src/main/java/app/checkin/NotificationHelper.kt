/*
 * Posts the SDK's own notifications: one reminder notification built from message events that no
 * other bus subscriber took, and ongoing EULA notifications that open a web view. When the object
 * loads it creates the reminder channel first and then registers on the event bus, so the channel
 * exists before any sticky event is delivered. Every reminder uses the fixed id 10003, so a new
 * message replaces the previous one and cancelReminderNotification removes it. Each EULA
 * notification uses the caller's id both as its notification id and as its pending intent request
 * code.
 */
package app.checkin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.Html
import androidx.core.app.NotificationCompat
import app.notification.NotificationRequest
import app.result.MessageHolder
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NUWebviewActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.NuovoRemindersActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Helper for SDK notifications: message reminders and EULA notifications.
 */
object NotificationHelper {
    /**
     * Obtained once when the object loads and shared by channel creation, posting and cancelling.
     */
    private val notificationManager: NotificationManager =
        DeviceUtils.getSystemServiceByName(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        createReminderChannel()
        Nuovo.instance().bus().register(this)
    }

    // ---------------------------------------------------------------------
    // Channel management for Reminders
    // ---------------------------------------------------------------------

    private fun createReminderChannel() {
        // Notification channels exist only from Android 8.0 on, so older versions skip channel
        // creation; there NotificationCompat ignores the channel id given to the builder.
        if (!SdkVersions.isOreoOrLater()) {
            return
        }

        val name = Nuovo.instance().context().getString(R.string.nuovo_channel_name)
        val description = Nuovo.instance().context().getString(R.string.nuovo_channel_description)
        val importance = NotificationManager.IMPORTANCE_HIGH

        // The id "Reminders" must match the channel id passed to the builder in onMessageEvent, or
        // reminders would be posted to a channel that does not exist.
        val mChannel = NotificationChannel("Reminders", name, importance)
        mChannel.description = description
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        notificationManager.createNotificationChannel(mChannel)
    }

    fun cancelReminderNotification() {
        // Uses the same id as onMessageEvent, so this removes whichever reminder is currently
        // showing.
        notificationManager.cancel(10003)
    }

    fun logInitialized() {
        AppLogger.logger.log("Notification Manager initialised")
    }

    // ---------------------------------------------------------------------
    // Reminders notification (EventBus: MessageReceived sticky)
    // ---------------------------------------------------------------------

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NoSubscriberEvent) {
        // EventBus wraps an event that reached no subscriber in a NoSubscriberEvent. Only a
        // MessageHolder inside one produces a reminder, so a message is notified only when no
        // other subscriber took it, and events of any other type are ignored here.
        try {
            val context = Nuovo.instance().context()

            if (event.originalEvent is MessageHolder) {
                // A holder with a null message posts nothing.
                val message = (event.originalEvent as MessageHolder).message ?: return

                val reminderIntent =
                    Intent(Nuovo.instance().context(), NuovoRemindersActivity::class.java)
                // Clearing the task makes the reminders activity start as the only activity in a
                // fresh task.
                reminderIntent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Request code 0 and flags from applyIntentFlags(0) make every reminder share one
                // pending intent. The intent carries no extras, so sharing it loses nothing.
                val reminderPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    reminderIntent,
                    DeviceUtils.applyIntentFlags(0)
                )

                val mBuilder = NotificationCompat.Builder(context, "Reminders")
                    .setSmallIcon(R.drawable.nuovo_message_notification)
                    .setContentTitle(
                        context.getString(
                            R.string.nuovo_new_message,
                            message.mSenderName
                        )
                    )
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(Html.fromHtml(message.mContent))
                    )
                    .setContentIntent(reminderPendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)

                // Reusing id 10003 replaces any earlier reminder instead of stacking a new one.
                notificationManager.notify(
                    10003,
                    mBuilder.build()
                )
            }
        } catch (ignored: Exception) {
            // Any failure while building or posting only prints a stack trace, and the message is
            // not notified again.
            ignored.printStackTrace()
        }
    }

    // ---------------------------------------------------------------------
    // EULA / generic SDK notification helper
    // ---------------------------------------------------------------------

    fun showEulaNotification(
        notificationId: Int,
        messageTitle: String?,
        messageBody: String?,
        url: String?
    ) {
        val context = Nuovo.INSTANCE.context()

        val notificationBuilder = NotificationCompat.Builder(
            context,
            NotificationRequest.NotificationChannelType.EULA_CHANNEL.id
        )

        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(Html.fromHtml(messageBody))
            .setBigContentTitle(messageTitle)

        val intent = Intent(context, NUWebviewActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("url", url)
        intent.putExtra("notificationId", notificationId)
        // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
        // extras, so each id keeps its own pending intent carrying its latest url.
        val pi = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            DeviceUtils.applyIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // Declared var because on Android 10 and later it is rebuilt below. Because the
        // notification is ongoing and not auto-cancelled, it stays until notificationId is
        // cancelled; that id is also placed in the intent extras.
        var notificationObject =
            notificationBuilder.setStyle(bigTextStyle)
                .setContentTitle(messageTitle)
                .setContentText(Html.fromHtml(messageBody))
                .setContentIntent(pi)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(
                    Nuovo.INSTANCE.context().applicationInfo.icon
                )
                .build()

        try {
            // recoverBuilder and setAllowSystemGeneratedContextualActions exist only from API 29.
            // The compat notification is therefore turned back into a platform builder, so the
            // system can be stopped from adding its own contextual actions.
            if (DeviceUtils.isAtLeastQ()) {
                val builder =
                    Notification.Builder.recoverBuilder(
                        Nuovo.INSTANCE.context(),
                        notificationObject
                    )
                builder.setAllowSystemGeneratedContextualActions(
                    false
                )
                notificationObject = builder.build()
            }
        } catch (exception: Exception) {
            // If rebuilding fails, the notification built above is still posted unchanged on the
            // next line.
            AppLogger.logger.logError("Exception while showing EULA notification", exception)
        }
        notificationManager.notify(notificationId, notificationObject)

        AppLogger.logger.log("Posted eula notification for url -%s", url)
    }
}
