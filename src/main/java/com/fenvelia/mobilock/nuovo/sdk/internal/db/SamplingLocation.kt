/*
 * Holds one sampled location record and offers static helpers that reach the database through
 * Nuovo.instance().database() and its SamplingLocationDao. pendingLocations reads the rows not yet
 * calculated and writes each back with calculated set, so the next read skips them;
 * markAllCalculated then deletes the rows whose status is true. Each helper catches only
 * SQLException and prints it.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import java.sql.SQLException

class SamplingLocation {
    @JvmField
    var rowId: Long = 0

    @JvmField
    var latitude: Double? = null

    @JvmField
    var longitude: Double? = null

    @JvmField
    var dateTime: String? = null

    @JvmField
    var uuid: String? = null

    @JvmField
    var calculated = false

    @JvmField
    var accuracy = 0f

    @JvmField
    var hasAccuracy = false

    @JvmField
    var locationProvider: String? = null

    companion object {
        /**
         * A null database throws from !! and is not caught here.
         */
        fun markAllCalculated() {
            try {
                val db = Nuovo.instance().database()
                db!!.getSamplingLocationDao().deleteByStatus(true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * rowId stays 0 and calculated false; the provider is null when the source has no
         * underlying location.
         */
        fun fromDeviceLocation(deviceLocation: DeviceLocation): SamplingLocation {
            return SamplingLocation().apply {
                latitude = deviceLocation.latitude
                longitude = deviceLocation.longitude
                dateTime = deviceLocation.dateTime
                uuid = deviceLocation.uuid
                accuracy = deviceLocation.accuracy
                hasAccuracy = deviceLocation.hasAccuracy()
                locationProvider = deviceLocation.location?.provider
            }
        }

        fun insert(location: SamplingLocation?) {
            try {
                val db = Nuovo.instance().database()
                db!!.getSamplingLocationDao().insert(location)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * The flag is set on the passed object before the insert, so the caller sees the change
         * even if the insert fails.
         */
        fun save(samplingLocation: SamplingLocation, calculationStatus: Boolean) {
            try {
                samplingLocation.calculated = calculationStatus
                val db = Nuovo.instance().database()
                db!!.getSamplingLocationDao().insert(samplingLocation)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * Reading this property changes data: each returned row is saved with calculated true, and
         * onEach returns the same list; on SQLException an empty list comes back.
         */
        val pendingLocations: List<SamplingLocation>
            get() = try {
                val db = Nuovo.instance().database()
                val locations = db!!.getSamplingLocationDao().getLocationsByStatus(false)

                locations.onEach {
                    save(it, true)
                }

            } catch (e: SQLException) {
                e.printStackTrace()
                ArrayList()
            }
    }

    /**
     * Column name strings for the sampling location table.
     */
    interface SamplingLocationColumns {
        companion object {
            const val columnId = "id"
            const val columnLatitude = "latitude"
            const val columnLongitude = "longitude"
            const val columnDateTime = "date_time"
            const val columnUuid = "uuid"
            const val columnCalculationsStatus = "calculations_status"
            const val columnAccuracy = "accuracy"
            const val columnHasAccuracy = "has_accuracy"
            const val columnLocationProvider = "location_provider"
        }
    }
}
