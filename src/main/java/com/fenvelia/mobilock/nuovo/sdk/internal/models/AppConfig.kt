package com.fenvelia.mobilock.nuovo.sdk.internal.models

import java.net.URL
import java.util.UUID

class AppConfig {

    @JvmField
    var mId = ""
    @JvmField
    var mBaseURL: String? = null
    @JvmField
    var mKey: String? = null
    @JvmField
    var mRaw: String? = null
    @JvmField
    var mAutoEnroll: Boolean = false

    /**
     * Every instance built this way uses the given ID, or a new random UUID when none is given.
     */
    constructor(baseURL: String, key: String?, profile: String?, id: String?, autoEnroll: Boolean, flags: Int) {
        mId = id ?: UUID.randomUUID().toString()
        mBaseURL = baseURL
        mKey = key
        mRaw = profile
        mAutoEnroll = autoEnroll
    }

    /**
     * The no-argument form keeps the ID empty and leaves every other field at its default.
     */
    constructor() {
        mId = ""
    }

    fun id(): String {
        return mId
    }

    fun autoEnroll(): Boolean {
        return mAutoEnroll
    }


    /**
     * Falls back to the default service URL when no base URL is set, so callers never get null
     * here.
     */
    fun baseURL(): String {
        return mBaseURL ?: "https://app.service.example"
    }


    /**
     * Returns only the host part of baseURL(). A parse failure returns the default service host
     * instead.
     */
    val host: String
        @Synchronized
        get() = try {
            URL(baseURL()).host
        } catch (e: Exception) {
            "app.service.example"
        }

    @Synchronized
    fun key(): String? {
        return mKey
    }


    fun raw(): String? {
        return mRaw
    }

    override fun toString(): String {
        return StringBuilder().append("ID: $mId")
            .append("\nURL: $mBaseURL")
            .append("\nKEY: $mKey")
            .append("\nRAW: $mRaw")
            .append("\nAuto-Enroll: $mAutoEnroll")
            .toString()
    }

}
