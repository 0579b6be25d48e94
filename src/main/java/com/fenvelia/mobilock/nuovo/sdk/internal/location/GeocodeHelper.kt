/*
 * Turns a DeviceLocation's latitude and longitude into one readable address string using the
 * platform Geocoder, asking it for a single result. The address lines of that result are joined
 * with commas. When the result has no lines, a "locality area country" string is built from its
 * structured fields instead. A missing Geocoder, an empty result or any exception logs where the
 * code does so and yields an empty string.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location

import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import java.util.ArrayList
import java.util.Locale

object GeocodeHelper {
    /**
     * Needs Nuovo.INSTANCE to hold a context. If either coordinate is null, the let chain
     * evaluates to null and the cast to List<Address> throws, so the catch below makes the method
     * return an empty string.
     */
    fun reverseGeocode(deviceLocation: DeviceLocation): String? {
        if (Geocoder.isPresent()) {
            val geocoder = Geocoder(Nuovo.INSTANCE.context(), Locale.getDefault())
            var addresses: List<Address> = ArrayList()
            try {
                addresses =
                    deviceLocation.latitude?.let {
                        deviceLocation.longitude?.let { it1 ->
                            geocoder.getFromLocation(
                                it.toDouble(), it1.toDouble(), 1
                            )
                        }
                    } as List<Address>
                var strAddress = ""

                if (!addresses.isEmpty()) {
                    val returnedAddress = addresses[0]
                    // maxAddressLineIndex is -1 when the result carries no address lines, which
                    // selects the structured-field branch below.
                    val index = returnedAddress.maxAddressLineIndex
                    if (index >= 0) {
                        var i: Int = 0
                        while (i <= index) {
                            val addressLine = returnedAddress.getAddressLine(i)
                            // A separator is added only between two non-empty parts. For example,
                            // lines "1 Main St", "" and "Springfield" build "1 Main St", then stay
                            // unchanged, then become "1 Main St, Springfield".
                            if (!TextUtils.isEmpty(strAddress) && !TextUtils.isEmpty(addressLine)) {
                                strAddress += ", "
                            }
                            strAddress += addressLine
                            i++
                        }
                    } else {
                        // The first non-null of adminArea, subAdminArea and subLocality wins. Only
                        // when all three are null are the street fields used: subThoroughfare "12"
                        // with thoroughfare "High St" gives "12 High St", and with neither present
                        // the part is empty.
                        var addressLine2: String? = returnedAddress.adminArea
                        if (addressLine2 == null) {
                            addressLine2 = returnedAddress.subAdminArea
                            if (addressLine2 == null) {
                                addressLine2 = returnedAddress.subLocality
                                if (addressLine2 == null) {
                                    addressLine2 = returnedAddress.subThoroughfare
                                    val subThoroughFare = returnedAddress.thoroughfare
                                    if (addressLine2 != null && subThoroughFare != null) {
                                        addressLine2 =
                                            String.format("%s %s", addressLine2, subThoroughFare)
                                    } else if (addressLine2 == null && subThoroughFare != null) {
                                        addressLine2 = subThoroughFare
                                    } else if (addressLine2 == null) {
                                        addressLine2 = ""
                                    }
                                }
                            }
                        }
                        // Missing parts become empty strings but the spaces between placeholders
                        // stay, so locality "Lyon" with no area and no country gives "Lyon"
                        // followed by two trailing spaces.
                        strAddress = String.format(
                            "%1\$s %2\$s %3\$s", returnedAddress.locality ?: "", addressLine2,
                            returnedAddress.countryName ?: ""
                        )
                    }
                } else {
                    // An empty result list leaves strAddress empty, and that is what is returned.
                    AppLogger.d("MLMS - " + "Geocode failed")
                }
                return strAddress
            } catch (e: Exception) {
                AppLogger.e("Exception raised while geoCoding %s ", e.toString())
            }
        }
        return ""
    }
}
