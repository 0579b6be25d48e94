/*
 * Builds the candidate providers for this device once, keyed by name in insertion order, then
 * picks a primary and a fallback among them. A vendor entry is used only when its key appears in
 * the lowercase manufacturer name and it reports isSecure(); otherwise the device-owner entry is
 * used when the app is device owner and that entry exists, else the always-present "common" entry.
 * Entries are chosen at construction, so ownership gained later is seen only by a new instance.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.policy

import android.content.Context
import android.os.Build
import com.fenvelia.mobilock.nuovo.sdk.internal.NamedPolicy
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper

class PolicyProvider(context: Context?) {
    /**
     * Insertion order sets the search order: vendor first, then device owner, then "common".
     */
    private val policiesByName = LinkedHashMap<String, RestrictionProvider>()
    private var manufacturer: String?

    val primaryPolicy: RestrictionProvider?
        get() {
            // The loop stops at the first key found in the manufacturer name; an insecure match
            // exits the loop early instead of trying later keys.
            for (key in policiesByName.keys) {
                if (manufacturer!!.contains(key)) {
                    val policy = policiesByName[key]
                    return if (policy!!.isSecure()) {
                        policy
                    } else break
                }
            }
            return if (AdminHelper.isDeviceOwner() && policiesByName.containsKey(DeviceOwnerPolicy.DEVICE_OWNER_KEY)) {
                policiesByName[DeviceOwnerPolicy.DEVICE_OWNER_KEY]
            } else policiesByName["common"]
        }

    /**
     * Follows the same search; when the vendor policy is the primary, the device-owner or "common"
     * entry becomes the fallback, otherwise the fallback is always "common".
     */
    val fallbackPolicy: RestrictionProvider?
        get() {
            for (key in policiesByName.keys) {
                if (manufacturer!!.contains(key)) {
                    val policy = policiesByName[key]
                    return if (policy!!.isSecure()) {
                        // The vendor policy is the primary one, so the next registered policy is used.
                        if (AdminHelper.isDeviceOwner() && policiesByName.containsKey(DeviceOwnerPolicy.DEVICE_OWNER_KEY)) {
                            policiesByName[DeviceOwnerPolicy.DEVICE_OWNER_KEY]
                        } else policiesByName["common"]
                    } else break
                }
            }
            // The primary policy is the device-owner or common one here, so "common" is the fallback.
            return policiesByName["common"]
        }

    init {
        checkNotNull(context)
        manufacturer = Build.MANUFACTURER.lowercase()
        AppLogger.debug("Manufacturer = $manufacturer")
        // A vendor entry is registered only for an exact lowercase match; the device-owner entry
        // only when the app is device owner now.
        if (manufacturer == "samsung") {
            policiesByName["samsung"] = SamsungKnoxPolicy(context)
        }
        if (AdminHelper.isDeviceOwner()) {
            policiesByName[DeviceOwnerPolicy.DEVICE_OWNER_KEY] = DeviceOwnerPolicy(context)
        }
        policiesByName["common"] = NamedPolicy(context, "common") // For devices with no manufacturer specific policy
    }
}
