package com.fenvelia.mobilock.nuovo.sdk.internal.db

import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation

/**
 * Collected locations (table location). status marks rows already synced. All methods block the
 * caller; LocationDaoImpl implements them with Room.
 */
interface DeviceLocationDao {

    fun insert(location: DeviceLocation?)

    fun delete(location: DeviceLocation)

    fun deleteAll()

    fun deleteByStatus(status: Boolean)

    fun getAllLocations(): List<DeviceLocation>

    fun getLocations(): List<DeviceLocation>

    fun getByStatus(status: Boolean, limit: Int): List<DeviceLocation>

    fun countByStatus(status: Boolean): Long

    /**
     * Rows whose date_time (epoch milliseconds) lies within startTime..endTime, both included.
     */
    fun getInRange(startTime: Long, endTime: Long): List<DeviceLocation>
}
