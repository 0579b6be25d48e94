package com.fenvelia.mobilock.nuovo.sdk.internal.push

/**
 * The push channels a token can come from, and a token with its channel.
 */
object PushRegistrar {

    enum class PushType { FCM, PUSHY }

    class PushToken(val type: PushType?, val token: String)
}
