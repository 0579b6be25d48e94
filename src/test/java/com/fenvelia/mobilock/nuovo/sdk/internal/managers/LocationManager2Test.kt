package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.location.Location
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationSource
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/** Location sync: a fix is stored, sent to the server by LocationSyncWork, and the sent rows leave the store. */
@RunWith(AppTestRunner::class)
class LocationManager2Test : WithDeviceManagementServer() {

    @Test
    fun receivedFixIsSentToTheServerAndLeavesTheStore() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-location")
        val fix = Location("fused").apply { latitude = 19.4326; longitude = -99.1332; accuracy = 12f }

        LocationManager2.onLocationChanged(fix, LocationSource.FUSED_LOCATION)

        TestDevice.waitFor("locations sent") { server.received(DeviceManagementServer.LOCATIONS).isNotEmpty() }
        val sent = server.received(DeviceManagementServer.LOCATIONS).single().json().asJsonObject
            .getAsJsonArray("locations").single().asJsonObject
        assertEquals(19.4326, sent.get("latitude").asDouble, 1e-6)
        assertEquals(-99.1332, sent.get("longitude").asDouble, 1e-6)
        TestDevice.waitFor("sent rows removed") { DeviceLocation.getAllLocations().isEmpty() }
    }
}
