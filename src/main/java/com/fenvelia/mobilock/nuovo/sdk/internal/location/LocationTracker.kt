/*
 * Wraps the Play services fused location provider behind a lazily created singleton that feeds
 * fixes to one LocationUpdateListener. connect() builds a LocationRequest from the interval and
 * priority in SecurePreferences, then connects a GoogleApiClient. onConnected runs an asynchronous
 * location-settings check. On success, notifyConditionsMet runs the location permission flow,
 * starts periodic updates and hands the last known fix to the listener. When the user must change
 * settings, the kept Status and a target location mode are posted on EventBus and passed to
 * LocationManager2. The shared fields (apiClient, locationRequest, status, priority,
 * conditionsMet) tie the callbacks together: checkConditions re-prompts from the kept status and
 * retries once permission is granted.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.service.carrier.CarrierMessagingService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.LocationManager2
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.AbstractPermissionCallback
import com.fenvelia.mobilock.nuovo.sdk.internal.permissions.PermissionManager
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils.Permission
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import app.core.ActionObserver
import app.core.CompletableSchedulers
import app.permission.MultiplePermissionsResponse
import app.permission.PermissionRequest
import app.result.StatusResult
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class LocationTracker private constructor(private val context: Context) : LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until connect() runs and set back to null by stopPeriodicUpdates. Each use first checks
     * it for null and, for API calls, for isConnected.
     */
    private var apiClient: GoogleApiClient? = null
    /**
     * Built by createLocationRequest. updatePriority and updateSampling do nothing while it is
     * null.
     */
    private var locationRequest: LocationRequest? = null

    /**
     * Status of the last settings check, kept only while a resolution may still be needed. It is
     * cleared on SUCCESS, SETTINGS_CHANGE_UNAVAILABLE and code 15, and checkConditions starts a
     * fresh check when it is null.
     */
    private var status: Status? = null
    /**
     * Set true when tracking could not start because no location permission was granted, and false
     * once it was. checkConditions reads it to retry notifyConditionsMet.
     */
    private var conditionsMet: Boolean = false

    /**
     * LocationRequest priority constant copied from LocationPriority by updatePriority. It stays 0
     * until the first request is created, and it selects the target location mode in the settings
     * checks.
     */
    private var priority = 0

    private var listener: LocationUpdateListener? = null

    companion object {
        private var instance: LocationTracker? = null

        /**
         * Not synchronized. The context of the first call is kept, and later calls ignore their
         * argument and return the same instance.
         */
        fun getInstance(context: Context): LocationTracker? {
            if (instance == null) instance = LocationTracker(context)

            return instance
        }
    }

    /**
     * Creates Location Request, sets update interval
     */
    private fun createLocationRequest() {
        locationRequest = LocationRequest.create()
        // Must come after the assignment above, because updatePriority returns early while
        // locationRequest is null.
        updatePriority()
        locationRequest!!.interval = SecurePreferences.getLocationSamplingInterval()
        // The fastest interval equals the normal one, so fixes are not delivered more often than
        // the sampling interval stored in preferences.
        locationRequest!!.fastestInterval = SecurePreferences.getLocationSamplingInterval()

        AppLogger.d("MLM - createdLocationRequest milliSeconds" + SecurePreferences.getLocationSamplingInterval())

    }

    /**
     * Register for fused location provider
     */
    private fun startPeriodicUpdates() {
        // When the client is missing or not connected, or there is no PermissionManager, this is a
        // silent no-op. Updates then start only from a later successful settings check.
        if (apiClient != null && apiClient!!.isConnected) {
            val manager = PermissionManager.getInstance()

            if (manager != null) {
                manager.processPendingRequest(object : AbstractPermissionCallback() {
                    override fun getDefaultRequest(): PermissionRequest {
                        // From Android 12 (S) the platform expects fine and coarse location to be
                        // requested together, so both are asked for there. Older versions ask for
                        // fine location only.
                        return if (SdkVersions.isSOrLater()) PermissionRequest.PermissionRequestBuilder()
                                .withPermissions(
                                        Permission.ACCESS_FINE_LOCATION.manifestName,
                                        Permission.ACCESS_COARSE_LOCATION.manifestName)
                                .withAfterPermanentDenyMsgId(R.string.permission_info_location)
                                .withShouldDisplayPermanentDenyMsg(true)
                                .build()
                        else
                            PermissionRequest.PermissionRequestBuilder()
                                    .withPermissions(
                                            Permission.ACCESS_FINE_LOCATION.manifestName)
                                    .withAfterPermanentDenyMsgId(R.string.permission_info_location)
                                    .withShouldDisplayPermanentDenyMsg(true)
                                    .build()
                    }

                    override fun handleResult(response: MultiplePermissionsResponse?) {

                        // A null response is ignored, and failures while registering are only
                        // logged.
                        response?.let {
                            try {
                                //if all permissions are granted
                                if (response.isDeniedResponsesEmpty) {
                                    // If nothing was denied but no location permission is actually
                                    // granted, conditionsMet is set true so that checkConditions
                                    // retries later. This relies on createLocationRequest having
                                    // set locationRequest.
                                    if (PermissionUtils.isAnyLocationGranted()) {
                                        conditionsMet = false
                                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient!!, locationRequest!!, this@LocationTracker)
                                        AppLogger.d("MLM - Start Periodic Updates. ")
                                    } else {
                                        AppLogger.d("MLM -#startPeriodicUpdates MLP don't have Location Permission ")
                                        conditionsMet = true
                                    }
                                } else {
                                    AppLogger.d("User not granted location permission -$response")
                                }
                            } catch (e: Exception) {
                                AppLogger.e(e, "permission disabled exp")
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Checks if Fused Location client is available
     */
    fun isConnected(): Boolean {
        return apiClient != null && apiClient!!.isConnected
    }

    /**
     * Returns false when not connected, when no location permission is granted, or when the
     * availability call throws.
     */
    fun isLocationAvailable(): Boolean {
        if (apiClient != null && apiClient!!.isConnected) {
            try {
                if (PermissionUtils.isAnyLocationGranted()) {
                    return LocationServices.FusedLocationApi.getLocationAvailability(apiClient!!)!!.isLocationAvailable
                }
            } catch (e: Exception) {
            }

        }

        return false
    }

    /**
     * Re-checks the location settings once the resolution flow has finished
     */
    fun onLocationResolutionDone() {
        AppLogger.d("MLM - onLocationResolutionDone checking for conditions")
        checkLocationSettings()
    }

    fun stopPeriodicUpdates() {
        AppLogger.d("MLM - Shutting down updates and client ")
        AppLogger.d("StopPeriodicUpdates")

        // Updates are removed only from a connected client, and an IllegalStateException from that
        // call is logged and ignored.
        if (apiClient != null && apiClient!!.isConnected) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient!!, this)
            } catch (e: IllegalStateException) {
                AppLogger.e(e, "ise")
            }

        }
        // Disconnects a client that is either still connecting or connected. Nulling it afterwards
        // turns later calls into no-ops until connect() builds a new one.
        if (apiClient != null && !apiClient!!.isConnected && apiClient!!.isConnecting) {
            apiClient!!.disconnect()
        } else if (apiClient != null && apiClient!!.isConnected) {
            apiClient!!.disconnect()
        }
        apiClient = null
    }

    /**
     * Update the location priority depending on the stored priority preference
     */
    fun updatePriority() {
        // locationRequest is null until the tracker has been connected
        if (locationRequest == null) {
            return
        }

        // The stored preference is used as an index into LocationPriority.values(), so it must lie
        // within that array's range. The request is only changed when the mapped value differs.
        priority = LocationPriority.values()[SecurePreferences.getLocationPriority()].value
        if (locationRequest!!.priority != priority) {
            locationRequest!!.priority = priority
            AppLogger.d("MLM - Fused location priority changed to %s", priority)
        }
    }

    /**
     * Update sampling rates
     */
    fun updateSampling() {
        // locationRequest is null until the tracker has been connected
        if (locationRequest == null) {
            return
        }
        // A changed interval rebuilds the whole request, which also refreshes the priority. A
        // connected client re-registers updates at once, while an existing unconnected client
        // reconnects and goes through onConnected again.
        if (locationRequest!!.interval != SecurePreferences.getLocationSamplingInterval()) {
            AppLogger.d("MLM - Updating sampling() " + SecurePreferences.getLocationSamplingInterval())
            createLocationRequest()
            if (apiClient != null && apiClient!!.isConnected) {
                startPeriodicUpdates()
            } else if (apiClient != null) {
                apiClient!!.connect()
            }
        }
    }

    override fun onConnected(bundle: Bundle?) {
        AppLogger.d("MLM - onConnected Checking for conditions")
        checkLocationSettings()
    }

    /**
     * Only forwards the failure to the listener; no reconnect is attempted here.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        AppLogger.d("MLM - Location Client onConnectionFailed")

        if (listener != null) {
            listener!!.onConnectionFailed(connectionResult)
        }
    }

    /**
     * Only tells the listener that location is unavailable; the client is neither disconnected nor
     * reconnected here.
     */
    override fun onConnectionSuspended(i: Int) {
        AppLogger.d("MLM - Location Client suspended, disconnecting. ")
        if (listener != null) {
            listener!!.onLocationUnavailable()
        }
    }

    override fun onLocationChanged(location: Location) {
        // Exceptions thrown by the listener are logged so they do not propagate into the provider
        // callback.
        try {
            if (listener != null) {
                listener!!.onLocationChanged(location, LocationSource.FUSED_LOCATION)
            }
        } catch (e: Exception) {
            AppLogger.d("Exception while updating Location change %s", e)
        }

    }

    @Synchronized
    fun connect() {
        AppLogger.d("Connect()")
        createLocationRequest()

        //Initialize the Google api Client
        apiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .build()
        apiClient!!.connect()
        AppLogger.d("MLM - Initializing the Fused Location Provider ")

    }

    fun setListener(listener: LocationUpdateListener) {
        this.listener = listener
    }

    /**
     * If not on then prompt user to enable location services
     */
    private fun checkLocationSettings() {
        // Does nothing unless the client is connected. The outcome is handled asynchronously in
        // SettingsResultCallback.onResult.
        if (apiClient != null && apiClient!!.isConnected) {

            //resolution required means user has to turn the settings
            class SettingsResultCallback : CarrierMessagingService.ResultCallback<LocationSettingsResult>, ResultCallback<LocationSettingsResult> {
                override fun onResult(locationSettingsResult: LocationSettingsResult) {
                    // Stored before branching so RESOLUTION_REQUIRED can keep it for
                    // checkConditions. The other handled codes clear it again.
                    status = locationSettingsResult.status
                    when (status!!.statusCode) {
                        LocationSettingsStatusCodes.SUCCESS -> {
                            AppLogger.d("MLM - SUCCESS while checking for conditions")
                            status = null
                            notifyConditionsMet()
                            // Tracking has already been attempted by now, and the
                            // permanently-denied flag is reset only when a location permission is
                            // actually granted.
                            if (PermissionUtils.isAnyLocationGranted()) {
                                SecurePreferences.setLocationPermissionDeniedPermanently(false)
                            }
                        }
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            AppLogger.d("MLM - RESOLUTION_REQUIRED while checking for conditions")
                            // Even though settings are not fully satisfied, tracking starts when
                            // location is already enabled on the device. The resolution is still
                            // raised below.
                            if (DeviceUtils.isLocationEnabled(Nuovo.INSTANCE.context())) {
                                AppLogger.d("MLM - RESOLUTION REQUIRED, but GPS ON so starting tracking")
                                notifyConditionsMet()
                            }

                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            var locationMode = -1
                            // High accuracy maps to LOCATION_MODE_HIGH_ACCURACY and balanced to
                            // LOCATION_MODE_BATTERY_SAVING. Any other priority leaves locationMode
                            // at -1.
                            when (priority) {
                                LocationRequest.PRIORITY_HIGH_ACCURACY -> locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY -> locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                            }
                            EventBus.getDefault().post(StatusResult(status!!, locationMode))
                            LocationManager2.handleResolution(status, locationMode)
                        }
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            status = null
                            AppLogger.d("MLM - SETTINGS_CHANGE_UNAVAILABLE while checking for conditions")
                        }
                        // Status code 15 is logged as a timeout and cleared like the other final
                        // outcomes.
                        15 -> {
                            status = null
                            AppLogger.d("MLM - Timeout while checking for conditions")
                        }
                    }
                }

                override fun onReceiveResult(result: LocationSettingsResult) {
                }
            }

            val builder = if (locationRequest == null) null else LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest!!)
            builder?.setAlwaysShow(true)

            val result = LocationServices.SettingsApi.checkLocationSettings(apiClient!!, builder!!.build())

            // The callback is given a one-minute limit for the settings check to answer.
            result.setResultCallback(SettingsResultCallback(), 1, TimeUnit.MINUTES)
        }
    }

    /**
     * Checks if the user's location settings match our criteria
     */
    fun checkConditions() {
        // Needs a client from connect(); without one neither the settings re-check nor the
        // permission retry happens.
        if (apiClient == null) {
            return
        }

        val forceGpsOn = SecurePreferences.isForceGpsOn()
        val locationMode = LocationHelper.locationMode
        var locationModeTarget = -1
        try {
            var needsUpdate = false

            // Work out which location mode the current priority needs, if the device is not in it yet
            if (forceGpsOn && PermissionUtils.isAnyLocationGranted()) {
                if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && LocationHelper.hasGpsFeature(Nuovo.INSTANCE.context())) {
                    needsUpdate = true
                    locationModeTarget = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                } else if (priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY && locationMode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    needsUpdate = true
                    locationModeTarget = Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                } else if (DeviceUtils.isAtLeastKitKat() && priority == LocationRequest.PRIORITY_HIGH_ACCURACY && locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && LocationHelper.hasGpsFeature(Nuovo.INSTANCE.context())) {
                    needsUpdate = true
                    locationModeTarget = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                }
            }

            if (needsUpdate) {
                AppLogger.i("MLM - Conditions Not Met and locationMode %d", locationMode)
                // A kept status that still needs resolution, or whose attempt was canceled or
                // interrupted, is shown again with the target mode. With no kept status a new
                // settings check is started instead, and any other kept status changes nothing.
                if (status != null && (status!!.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED || status!!.isCanceled || status!!.isInterrupted)) {
                    EventBus.getDefault().post(StatusResult(status!!, locationModeTarget))
                    LocationManager2.handleResolution(status, locationModeTarget)
                } else if (status == null) {
                    checkLocationSettings()
                }
            }

            // Retry notifying once the location permission is available again
            if (conditionsMet && PermissionUtils.isAnyLocationGranted()) {
                CompletableSchedulers.runOnMainThread(object : ActionObserver() {
                    override fun runAction() {
                        notifyConditionsMet()
                    }
                })
            }
        } catch (e: Exception) {
            AppLogger.d("Exception while trying to check location settings %s", e)
        }

    }

    /**
     * Starts tracking: runs the permission flow for periodic updates, gives the listener the
     * client, then delivers the last known fix right away. Missing permission sets conditionsMet
     * true so checkConditions can retry.
     */
    private fun notifyConditionsMet() {

        startPeriodicUpdates()
        if (listener != null) {
            listener!!.onApiClientConnected(apiClient)
        }

        var location: Location? = null
        if (apiClient != null) {
            try {
                if (PermissionUtils.isAnyLocationGranted()) {
                    conditionsMet = false
                    location = LocationServices.FusedLocationApi.getLastLocation(apiClient!!)
                } else {
                    conditionsMet = true
                    AppLogger.d("MLM -#onConditionsMet MLP don't have Location Permission ")
                }
            } catch (e: Exception) {
                AppLogger.e(e, "ise")
            }

        }

        // The cached fix gets the current elapsed-realtime timestamp, so its age measured from
        // that field reads as zero when the listener receives it.
        if (Build.VERSION.SDK_INT >= 17 && location != null) {
            location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

        if (location != null && listener != null) {
            listener!!.onLocationChanged(location, LocationSource.FUSED_LOCATION)
        }
    }

    /**
     * @return the last known location from the fused provider, or null if the client is not
     * connected or location permission is missing.
     */
    fun getLastLocation(): Location? {
        if (apiClient != null && apiClient!!.isConnected) {
            try {
                if (PermissionUtils.isAnyLocationGranted()) {
                    // Any exception from the provider also results in null, the same as a missing
                    // permission.
                    return LocationServices.FusedLocationApi.getLastLocation(apiClient!!)
                }
            } catch (e: Exception) {
            }

        }

        return null
    }
}
