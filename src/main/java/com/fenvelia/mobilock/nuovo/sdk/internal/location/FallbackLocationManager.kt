/*
 * Runs a single shared fallback that takes fixes straight from the platform LocationManager and
 * passes each one to the registered LocationUpdateListener, tagged SYSTEM_LOCATION. start() picks
 * a provider (the best enabled one, else GPS if it is enabled, else network) and registers a new
 * SystemLocationListener at the sampling interval from SecurePreferences. stop() unregisters that
 * listener. The listener's provider enable and disable callbacks call back into start() and
 * stop(), so the running flag is shared state that gates both. The constructor reads Nuovo's
 * context, so that context must be available before the first getInstance() call.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils

internal class FallbackLocationManager private constructor() {

    /**
     * Holds the last listener registered, so stop() and the next start() can unregister it.
     */
    var locationListener: SystemLocationListener? = null

    private val locationManager: LocationManager

    /**
     * Set only after requestLocationUpdates returns in start(). While it is true, start() does
     * nothing, so restart() and onProviderEnabled clear it first to force a new registration.
     */
    private var running: Boolean = false

    /**
     * Receives every fix; while null, fixes are dropped.
     */
    private var callback: LocationUpdateListener? = null

    fun isRunning(): Boolean = running

    init {
        locationManager = Nuovo.INSTANCE.context().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Only writes the flag and registers or removes nothing; setting it true makes later start()
     * calls return at once.
     */
    fun setRunning(running: Boolean) {
        this.running = running
    }

    fun setCallback(callback: LocationUpdateListener?) {
        this.callback = callback
    }

    /**
     * Acts only while running. The listener reference stays in the field after removal.
     */
    fun stop() {
        if (running) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener!!)
            }

            running = false
            AppLogger.info("Disabled System location ")
        }

    }

    fun start() {
        try {

            // Stops a second call from registering a second listener.
            if (running) {
                return
            }

            // Unregisters any listener left from an earlier registration before a new one is made.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener!!)
            }

            // No accuracy or power requirement and cost allowed; getBestProvider(criteria, true)
            // considers only enabled providers and returns null when none qualifies.
            val criteria = Criteria()
            criteria.accuracy = Criteria.NO_REQUIREMENT
            criteria.isCostAllowed = true
            criteria.isAltitudeRequired = false
            criteria.powerRequirement = Criteria.NO_REQUIREMENT
            val locationProvider = locationManager.getBestProvider(criteria, true)

            // Without fine-location permission nothing is registered and running stays false.
            if (PermissionUtils.isFineLocationGranted()) {
                if (!TextUtils.isEmpty(locationProvider)) {
                    locationListener = SystemLocationListener()
                    // Minimum distance is 0f, so updates are limited only by the time interval.
                    locationManager.requestLocationUpdates(locationProvider!!, SecurePreferences.getLocationSamplingInterval(), 0f,
                            locationListener!!)
                    running = true

                    AppLogger.info("MLMS - Falling back to system location manager using %s Provider", locationProvider)
                } else if (LocationHelper.isGpsProviderEnabled(Nuovo.INSTANCE.context())) {
                    locationListener = SystemLocationListener()
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SecurePreferences.getLocationSamplingInterval(), 0f,
                            locationListener!!)
                    running = true

                    AppLogger.info("MLMS - Falling back to system location manager with GPS Provider")
                } else {
                    // Last choice: the network provider is requested without checking whether it
                    // is enabled.
                    locationListener = SystemLocationListener()
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SecurePreferences.getLocationSamplingInterval(), 0f,
                            locationListener!!)
                    running = true

                    AppLogger.info("MLMS - Falling back to system location manager using Network Provider")
                }
            } else {
                AppLogger.info("MLMS - Falling back to system location manager but location permission not enabled!!!")
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed; if it happens before running is set, the flag
            // stays false.
            AppLogger.error(e, "Exception while getting location updates by location manager")
        }

    }

    fun release() {
    }

    /**
     * Does nothing unless already running. Clearing the flag lets start() get past its early
     * return and choose a provider again.
     */
    fun restart() {
        if (running) {
            running = false
            start()
        }
    }

    inner class SystemLocationListener : LocationListener {

        override fun onLocationChanged(location: Location) {
            if (callback != null) {
                callback!!.onLocationChanged(location, LocationSource.SYSTEM_LOCATION)
            }
        }

        /**
         * Status changes are only logged; no state changes.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            AppLogger.info("$provider status changed")

            when (status) {
                LocationProvider.OUT_OF_SERVICE ->
                    AppLogger.info("Status Changed: Out of Service")

                LocationProvider.TEMPORARILY_UNAVAILABLE ->
                    AppLogger.info("Status Changed: Temporarily Unavailable")

                LocationProvider.AVAILABLE -> {
                    // Log Success
                    AppLogger.info("Status Changed: Available")
                }
            }
        }

        /**
         * Clears running so start() picks a provider again, which may now be the newly enabled
         * one.
         */
        override fun onProviderEnabled(provider: String) {
            AppLogger.info("System location provider enabled %s", provider)
            running = false
            start()
        }

        override fun onProviderDisabled(provider: String) {
            AppLogger.info("System location provider disabled %s", provider)

            stop()
            // stop() already clears the flag when it was set; this line also covers the case where
            // it was false.
            running = false
        }
    }

    companion object {

        private var instance: FallbackLocationManager? = null

        /**
         * Builds the instance lazily on first call and returns the same one afterwards, so the
         * result is non-null despite the nullable type.
         */
        fun getInstance(): FallbackLocationManager? {
            if (instance == null) {
                instance = FallbackLocationManager()
            }
            return instance
        }
    }
}
