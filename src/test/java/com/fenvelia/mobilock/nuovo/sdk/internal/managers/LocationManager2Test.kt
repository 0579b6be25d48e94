package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.Manifest
import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.internal.alarms.LocationCollectionAlarm
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationTracker
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.TestDevice
import localserver.DeviceManagementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner
import testsupport.WithDeviceManagementServer

/**
 * Location collection from its alarm: the run asks the fused location client for a fix; a fix from
 * the client is stored, sent to the server by LocationSyncWork, and the sent rows leave the store.
 */
@RunWith(AppTestRunner::class)
class LocationManager2Test : WithDeviceManagementServer() {

    @Test
    fun alarmRunAsksTheLocationClientAndItsFixIsSentToTheServer() {
        TestDevice.ready()
        DeviceAuthToken.setToken("token-location")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        LocationCollectionAlarm.scheduleNow()
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        // Play services is not on this host: the client's connection fails and the system location manager is asked
        TestDevice.waitFor("the location client's answer") {
            shadowOf(app.getSystemService(LocationManager::class.java)).requestLocationUpdateListeners.isNotEmpty()
        }
        // The user turns the provider off: the system listener is removed
        val system = shadowOf(app.getSystemService(LocationManager::class.java))
        system.requestLocationUpdateListeners.single().onProviderDisabled(LocationManager.GPS_PROVIDER)
        assertTrue(system.requestLocationUpdateListeners.isEmpty())
        val fix = Location("fused").apply { latitude = 19.4326; longitude = -99.1332; accuracy = 12f }
        LocationTracker.getInstance(app)!!.onLocationChanged(fix)

        TestDevice.waitFor("locations sent") { server.received(DeviceManagementServer.LOCATIONS).isNotEmpty() }
        val sent = server.received(DeviceManagementServer.LOCATIONS).single().json().asJsonObject
            .getAsJsonArray("locations").single().asJsonObject
        assertEquals(19.4326, sent.get("latitude").asDouble, 1e-6)
        assertEquals(-99.1332, sent.get("longitude").asDouble, 1e-6)
        TestDevice.waitFor("sent rows removed") { DeviceLocation.getAllLocations().isEmpty() }
    }
}
