package com.fenvelia.mobilock.nuovo.sdk

/**
 * How this device can be enrolled: through Samsung Knox, through factory-reset protection as
 * device owner, not at all, or not with this SDK build.
 */
enum class EnrollmentMode {
    KNOX_SUPPORTED,
    FR_SUPPORTED,
    NOT_SUPPORTED,
    INCOMPATIBLE_SDK
}
