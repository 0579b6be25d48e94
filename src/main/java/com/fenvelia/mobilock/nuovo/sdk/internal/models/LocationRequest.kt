/*
 * Converts device location records into a list of Location entries for JSON, copying each record's
 * fields under the date_time and has_accuracy names.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

internal class LocationRequest(locations: List<DeviceLocation>?) {

    private val locations: MutableList<Location>

    class Location(devLoc: DeviceLocation) {
        var id: Long

        var latitude: Double

        var longitude: Double

        var address: String

        @SerializedName("date_time")
        var dateTime: Long

        var accuracy: Float

        @SerializedName("has_accuracy")
        var hasAccuracy: Boolean

        init {
            id = devLoc.id
            // Each !! throws if latitude, longitude, address or dateTime is null, which aborts
            // building the whole request.
            latitude = devLoc.latitude!!
            longitude = devLoc.longitude!!
            address = devLoc.address!!
            // A numeric string such as "1234" becomes 1234; any other text goes to
            // DeviceUtils.parseDateToMillis.
            dateTime = try {
                devLoc.dateTime!!.toLong()
            } catch (ignored: Exception) {
                DeviceUtils.parseDateToMillis(devLoc.dateTime!!)
            }
            accuracy = devLoc.accuracy
            hasAccuracy = devLoc.hasAccuracy()
        }

    }

    init {
        this.locations = ArrayList()
        // Null or empty input leaves an empty list, never null.
        if (locations != null && locations.isNotEmpty()) {
            for (devLoc in locations) {
                this.locations.add(Location(devLoc))
            }
        }
    }
}
