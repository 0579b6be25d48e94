/*
 * Describes one notification: a required integer id, an optional type, free-form data, a key and
 * an importance. These are gathered through a builder obtained from newBuilder; each setter
 * returns the builder so calls chain, and build copies the current values into an immutable
 * request. Each NotificationType names a NotificationChannelType, and a request's channel comes
 * from its type, while NotificationHelper.createChannels registers every channel constant with the
 * system.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager

class NotificationRequest
private constructor(builder: NotificationRequestBuilder) {
    val type: NotificationType?

    val channel: NotificationChannelType
        get() {
            // Throws NullPointerException if the builder was never given a type, so read channel
            // only on typed requests.
            return type!!.channel
        }
    val data: String?
    val key: String?
    val importance: Int
    val id: Int

    // Values are copied once at build time, so later builder calls do not change a request already
    // built.
    init {
        this.type = builder.type
        this.key = builder.key
        this.data = builder.data
        this.importance = builder.importance
        this.id = builder.id
    }

    // The id is fixed when the builder is created; the constructor is internal, so outside this
    // module builders come only from newBuilder.
    class NotificationRequestBuilder internal constructor(internal val id: Int) {

        internal var type: NotificationType? = null
        internal var data: String? = null
        internal var key: String? = null
        /**
         * Defaults when a setter is not called: type, data and key stay null and importance stays
         * 0.
         */
        internal var importance: Int = 0

        fun withType(type: NotificationType): NotificationRequestBuilder {
            this.type = type
            return this
        }

        fun withData(data: String): NotificationRequestBuilder {
            this.data = data
            return this
        }

        fun withKey(key: String): NotificationRequestBuilder {
            this.key = key
            return this
        }

        fun withImportance(importance: Int): NotificationRequestBuilder {
            this.importance = importance
            return this
        }

        /**
         * Can be called more than once; each call yields a new request with the builder's values
         * at that moment.
         */
        fun build(): NotificationRequest {
            return NotificationRequest(this)
        }
    }

    //Below is the building block for notification

    enum class NotificationType(var value: String, var channel: NotificationChannelType) {
        /**
         * value feeds NotificationHelper.getNotificationId, and channel selects the channel this
         * type belongs to; MLP_UPGRADE and AGENT share AGENT_MODE_CHANNEL.
         */
        BROADCAST_MESSAGE("broadcast_message", NotificationChannelType.BROADCAST_CHANNEL),
        EULA_MESSAGE("eula_message", NotificationChannelType.EULA_CHANNEL),
        APP_INSTALL("app_install", NotificationChannelType.APP_INSTALLS_CHANNEL),
        APP_UNINSTALL("app_uninstall", NotificationChannelType.APP_UNINSTALLS_CHANNEL),

        MLP_UPGRADE("mlp_upgrade", NotificationChannelType.AGENT_MODE_CHANNEL),
        AGENT("agent", NotificationChannelType.AGENT_MODE_CHANNEL),

        FOREGROUND_SERVICE("foreground", NotificationChannelType.FOREGROUND_SERVICE_CHANNEL),

        ONGOING_NOTIFICATION("ongoing", NotificationChannelType.ONGOING_NOTIFICATION_CHANNEL);

    }

    /**
     * Channels are now part of new notification initiatives
     * each channel has common attributes required like
     * ID , name , desc, importance, vibration and lockscreen visibility
     */
    enum class NotificationChannelType
    (// -- Unique ID to be used for creating notification channel.
        var id: String, var channelName: CharSequence,// -- Clearly shows what the channel notifications are about.
        var description: String,// -- Importance allows supported values from 1 - 5 with 5 being the highest
        var importance: Int,// -- To switch on/off the notification vibration in this channel
        var vibrationEnabled: Boolean,// -- What apps are allowed to see this channel's notification
        // on the lockscreen.
        var lockscreenVisibility: Int) {
        // Every channel enables vibration and private lockscreen visibility; all use
        // IMPORTANCE_MAX except FOREGROUND_SERVICE_CHANNEL, which uses IMPORTANCE_LOW. The id
        // strings are what the system stores, so renaming one creates a separate channel.
        BROADCAST_CHANNEL(
            "broadcast_channel",
            "Broadcast Messages",
            "Broadcast Message Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        EULA_CHANNEL("eula_channel",
            "EULA Message",
            "EULA Message Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        APP_INSTALLS_CHANNEL("app_installs_channel",
            "Application Installs",
            "Application Installs Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        APP_UNINSTALLS_CHANNEL("app_uninstalls_channel",
            "Application Uninstalls",
            "Application Uninstalls Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        AGENT_MODE_CHANNEL("agent_mode_channel",
            "Agent Mode",
            "Agent Mode Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        FOREGROUND_SERVICE_CHANNEL("foreground_service_channel",
            "Foreground Service",
            "Foreground Service Notifications",
            NotificationManager.IMPORTANCE_LOW,
            true,
            Notification.VISIBILITY_PRIVATE
        ),

        ONGOING_NOTIFICATION_CHANNEL("ongoing_service_channel",
            "Ongoing Notification",
            "Ongoing Notifications",
            NotificationManager.IMPORTANCE_MAX,
            true,
            Notification.VISIBILITY_PRIVATE
        );

    }

    companion object NotificationRequestFactory {

        fun newBuilder(id: Int): NotificationRequestBuilder {
            return NotificationRequestBuilder(id)
        }
    }

}
