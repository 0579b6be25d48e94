/*
 * Location priorities, each with an integer code; LocationHelper indexes them by declaration
 * order.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location

enum class LocationPriority private constructor(val value: Int) {
    PRIORITY_BALANCED_POWER_ACCURACY(102),
    PRIORITY_NO_POWER(105),
    PRIORITY_LOW_POWER(104),
    PRIORITY_HIGH_ACCURACY(100)
}
