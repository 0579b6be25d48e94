/*
 * Represents one recorded device location that Gson serializes under its SerializedName keys and
 * that a DAO stores. The companion helpers read and write these records through the SDK database.
 * A new instance stamps itself with the current time during construction. Rows carry a status
 * flag: batches of up to fifty are read from rows with status false, updateStatus rewrites the
 * flag, and deleteSyncedLocations() removes rows with status true. from builds an instance from a
 * SamplingLocation sample.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import android.location.Location
import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.db.SamplingLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import java.sql.SQLException
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class DeviceLocation(
    latitude: Double,
    longitude: Double,
    address: String?,
    mHasAccuracy: Boolean,
    accuracy: Float
) {

    /**
     * Epoch milliseconds as a decimal string, set by updateTimeToCurrent or copied from the sample
     * in from.
     */
    @SerializedName("date_time")
    @JvmField
    var dateTime: String? = null

    @SerializedName("id")
    @JvmField
    var id: Long = 0

    /**
     * Per-row flag; getLatestFiftyLocations and getFalseStatusCount select rows where it is false,
     * and deleteSyncedLocations() deletes rows where it is true.
     */
    @SerializedName("status")
    @JvmField
    var isStatus: Boolean = false

    /**
     * Platform Location attached only through setLocationObject; it has no SerializedName key.
     */
    var location: Location? = null
        private set

    /**
     * Capture time in milliseconds, kept separately from dateTime and read back through getTime.
     */
    private var time: Long = 0

    @SerializedName("uuid")
    @JvmField
    var uuid: String? = null

    /**
     * Must stay declared above the init block, because property initializers and init run in
     * declaration order and updateTimeToCurrent uses this calendar. Moved below, it would still be
     * null during construction.
     */
    private val sCalendar: Calendar = Calendar.getInstance()

    @SerializedName("latitude")
    @JvmField
    var latitude: Double? = latitude

    @SerializedName("longitude")
    @JvmField
    var longitude: Double? = longitude

    @SerializedName("address")
    @JvmField
    var address: String? = address

    /**
     * Runs after latitude, longitude and address are set but before mHasAccuracy and accuracy,
     * which works because updateTimeToCurrent touches only time, sCalendar and dateTime.
     */
    init {
        updateTimeToCurrent()
    }

    @SerializedName("has_accuracy")
    @JvmField
    var mHasAccuracy: Boolean = mHasAccuracy

    @SerializedName("accuracy")
    @JvmField
    var accuracy: Float = accuracy

    fun setLocationObject(location: Location?) {
        this.location = location
    }

    fun getTime(): Long {
        return time
    }

    fun hasAccuracy(): Boolean {
        return mHasAccuracy
    }

    /**
     * Setting the time zone does not change timeInMillis, so dateTime ends up as the plain epoch
     * milliseconds. It comes from a second clock read, so it can differ from time by a few
     * milliseconds. Any exception falls back to a fresh clock read.
     */
    fun updateTimeToCurrent() {
        try {
            time = System.currentTimeMillis()
            sCalendar.timeZone = TimeZone.getDefault()
            sCalendar.timeInMillis = System.currentTimeMillis()
            dateTime = sCalendar.timeInMillis.toString()
        } catch (e: Exception) {
            dateTime = System.currentTimeMillis().toString()
        }

    }

    interface Columns {
        companion object {
            const val LATITUDE = "latitude"
            const val LONGITUDE = "longitude"
            const val ADDRESS = "address"
            const val DATE_TIME = "date_time"
            const val IS_ACCURATE = "has_accuracy"
            const val ACCURACY = "accuracy"

            const val ID = "id"
            const val UUID = "uuid"
            const val STATUS = "status"
        }
    }

    companion object {

        /**
         * Returns null when the sample lacks latitude or longitude. Otherwise the result takes the
         * sample's dateTime and uuid in place of the ones set at construction, and the address
         * stays null.
         */
        fun from(samplingLocation: SamplingLocation): DeviceLocation? {
            var loc: DeviceLocation? = null

            val latitude = samplingLocation.latitude
            if (latitude != null) {
                val longitude = samplingLocation.longitude
                if (longitude != null) {
                    loc =
                        DeviceLocation(
                            latitude.toDouble(),
                            longitude.toDouble(),
                            null,
                            samplingLocation.hasAccuracy,
                            samplingLocation.accuracy
                        )
                }

            }

            if (loc != null) {
                loc.dateTime = samplingLocation.dateTime
                loc.uuid = samplingLocation.uuid
            }

            return loc
        }

        fun deleteAll() {
            try {
               Nuovo.instance().database()!!.deviceLocationDao().deleteAll()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        fun getAllLocations(): List<DeviceLocation> {
            var locations: List<DeviceLocation> = ArrayList()
            try {
                locations = Nuovo.instance().database()!!.deviceLocationDao().getAllLocations()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return locations
        }

        /**
         * Not wrapped in try, so a failing query or a missing database throws to the caller.
         */
        fun getFalseStatusCount(): Long {
            val database = Nuovo.instance().database()!!
            return database.deviceLocationDao().countByStatus(false)
        }

        /**
         * Reads rows with status false, passing 50 as the query's limit; a null result or an
         * SQLException gives an empty list.
         */
        fun getLatestFiftyLocations(): List<DeviceLocation> {
            var locations: List<DeviceLocation>? = ArrayList()
            try {
                locations = Nuovo.instance().database()!!.deviceLocationDao().getByStatus(false, 50)
            } catch (e: SQLException) {
                AppLogger.warn(" Location - Exception while getLatestFiftyLocations  %s", e.toString())
            }

            return locations ?: ArrayList()
        }

        fun saveLocations(deviceLocations: DeviceLocation?) {
            try {
                Nuovo.instance().database()!!.deviceLocationDao().insert(deviceLocations)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        /**
         * Sets the flag on each object and writes it back with insert one row at a time. A failure
         * on one row is printed, and the remaining rows are still written.
         */
        fun updateStatus(deviceLocations: List<DeviceLocation>, status: Boolean) {
            for (location in deviceLocations) {
                location.isStatus = status
                try {
                    Nuovo.instance().database()!!.deviceLocationDao().insert(location)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        }

        fun deleteSyncedLocations() {
            try {
                Nuovo.instance().database()!!.deviceLocationDao().deleteByStatus(status = true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        /**
         * Deletes every row that the range query returns for the two times, whatever its status,
         * with one delete per row. A failed query or an empty range deletes nothing.
         */
        fun deleteSyncedLocations(startTime: Long, endTime: Long) {
            var locations: List<DeviceLocation>? = null
            try {
                locations = Nuovo.instance().database()!!.deviceLocationDao().getInRange(startTime, endTime)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            if (locations == null || locations.isEmpty()) {
                return
            }

            for (location in locations) {
                try {
                    Nuovo.instance().database()!!.deviceLocationDao().delete(location)
                } catch (e: SQLException) {
                    e.printStackTrace()
                }

            }
        }

        /**
         * Gives every row returned by getLocations a new uuid from DeviceUtils and writes each one
         * back with insert.
         */
        private fun setUuidALL() {
            var locations: List<DeviceLocation>? = null
            try {
                locations = Nuovo.instance().database()!!.deviceLocationDao().getLocations()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            if (locations != null && locations.isNotEmpty()) {
                for (locationDevice in locations) {
                    locationDevice.uuid = DeviceUtils.generateUuid()
                    try {
                        Nuovo.instance().database()!!.deviceLocationDao().insert(locationDevice)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
