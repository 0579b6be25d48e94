/*
 * Wraps a lock-state model that Gson serializes under the "device" key.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.annotations.SerializedName

class NuovoLockStateRequest (
        @SerializedName("device") private val device: NuovoLockStateModel
)
