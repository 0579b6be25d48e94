package com.fenvelia.mobilock.nuovo.sdk

/**
 * The SDK build flavour reported to the host.
 */
enum class SDK_TYPE {
    FULL
}
