package com.fenvelia.mobilock.nuovo.sdk.internal.models

/**
 * Carries a value that may be null through an Rx stream, which cannot emit null itself.
 */
class NuovoOptional<out T>(private val value: T?) {

    fun get(): T? {
        return value
    }
}
