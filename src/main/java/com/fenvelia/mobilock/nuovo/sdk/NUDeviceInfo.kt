/*
 * Holds device identity, SIM, hardware and locale details as mutable properties that start null,
 * zero or empty.
 */
package com.fenvelia.mobilock.nuovo.sdk

class NUDeviceInfo {
    var deviceId: Int = 0
    var uuid: String? = null
    /**
     * Defaults to an empty list, so callers can iterate without a null check.
     */
    var simInfo: List<NUSimInfo> = ArrayList()
    var deviceUniqueId: String? = null
    var serialNumber: String? = null
    var imeiNo: String? = null
    var gsmSerialNumber: String? = null
    var buildSerialNumber: String? = null
    var model: String? = null
    var make: String? = null
    var os: String? = null
    var osVersion: String? = null
    var imsiNo: String? = null
    var iccidNo: String? = null
    var phoneNo: String? = null
    var language: String? = null
    var carrier: String? = null
    var firmware: String? = null
    var screenHeight: Int = 0
    var screenWidth: Int = 0
    var metaData: Map<String, Any>? = null
    var customFields: Map<String, Any>? = null

    /**
     * Only code in this module can construct instances; other modules work with instances handed
     * to them.
     */
    internal constructor()
}
