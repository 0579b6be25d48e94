/*
 * Holds a check-in reply read by Gson, which maps eula_url and lock_setup_screens to fields and
 * token by its own name.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.annotations.SerializedName

class CheckInResponse {

    @SerializedName("eula_url")
    private var eulaURL: String? = null

    @SerializedName("lock_setup_screens")
    private var mLockSetupScreens: Boolean? = null

    private var token: String? = null

    fun getEulaURL(): String? {
        return eulaURL
    }

    /**
     * The reply must contain lock_setup_screens, or the !! throws.
     */
    fun shouldLockSetupScreens(): Boolean {
        return mLockSetupScreens!!
    }

    @Suppress("unused")
    fun token(): String? {
        return token
    }

}
