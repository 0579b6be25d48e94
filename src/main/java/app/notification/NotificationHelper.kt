/*
 * Registers the app's notification channels and derives and cancels notification ids through the
 * platform NotificationManager. createChannels turns every
 * NotificationRequest.NotificationChannelType constant into a platform channel. getNotificationId
 * builds a repeatable id from a notification type, its associated data and the device's secure
 * Android id, so a caller can cancel a notification later by recomputing its id instead of storing
 * it.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

object NotificationHelper {

    fun createChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // NotificationChannel exists only from Android 8.0, so on older versions this method does
        // nothing.
        if (DeviceUtils.isAtLeastOreo()) {
            // -- Create all the channels(importance channels) available
            for (notificationChannel in NotificationRequest.NotificationChannelType.values()) {
                val channel = NotificationChannel(
                    notificationChannel.id, notificationChannel.channelName,
                    notificationChannel.importance
                )
                channel.description = notificationChannel.description
                channel.enableVibration(notificationChannel.vibrationEnabled)
                channel.lockscreenVisibility = notificationChannel.lockscreenVisibility

                // --  Create the channel with the notification manager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    fun getNotificationId(notificationType: NotificationRequest.NotificationType, associatedData: String): Int {
        // Hashes the type value, then the data, then the Android id; e.g. BROADCAST_MESSAGE with
        // data "42" hashes "broadcast_message42" followed by the Android id, so the same pair
        // always gives the same id on this device and empty data adds nothing.
        return (notificationType.value + (if (TextUtils.isEmpty(associatedData))
            ""
        else
            associatedData)

                + DeviceUtils.getSecureAndroidId(Nuovo.INSTANCE.context())).hashCode()
    }

    fun cancelNotification(id: Int) {
        val notificationManager = Nuovo.INSTANCE.context()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    fun cancelNotificationOfType(notificationType: NotificationRequest.NotificationType, associatedData: String) {
        val id = getNotificationId(notificationType, associatedData)
        val notificationManager = Nuovo.INSTANCE.context()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(id)
    }

    fun cancelAllNotifications() {
        val notificationManager = Nuovo.INSTANCE.context()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }
}
