/*
 * Maps four legacy notification kinds to strings; three match NotificationType values.
 */
package app.notification

enum class LegacyNotificationType private constructor(var value: String) {
    BROADCAST_MESSAGE("broadcast_message"),
    FOREGROUND_SERVICE("foreground"),
    ONGOING_NOTIFICATION("ongoing"),
    ENT_APP("enterprise_app")
}
