/*
 * Obtains one device location, preferring the fused provider and falling back to the platform
 * location manager. startFallbackTimer connects the fused tracker and arms a three-minute timer.
 * If no fused fix has arrived by then, and the tracker is disconnected or reports no availability,
 * the system manager is started. Both managers report back to this object through
 * LocationUpdateListener callbacks. The first non-null fix is reverse-geocoded, saved and queued
 * for sync, and then updates from both sources stop. handleResolution changes location settings
 * either by writing the secure location mode as device owner or by launching
 * LocationSettingActivity, with a delay when running in lock task mode.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.location.FallbackLocationManager
import com.fenvelia.mobilock.nuovo.sdk.internal.location.GeocodeHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationSource
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationTracker
import com.fenvelia.mobilock.nuovo.sdk.internal.location.LocationUpdateListener
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities.LocationSettingActivity
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.WorkScheduler
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.onetime.LocationSyncWork
import app.core.ActionObserver
import app.core.CompletableSchedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.observers.DisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object LocationManager2 : LocationUpdateListener {

    /**
     * This holds the pending fallback timer. While it is not disposed, startFallbackTimer does not
     * arm a second timer.
     */
    private var locationTimeout: Disposable? = null
    /**
     * startFallbackTimer clears this flag and a fused fix sets it. The timer reads it to decide
     * whether the fallback is needed.
     */
    private var fusedLocationReceived = false
    /**
     * Both managers are obtained on first access to this object. Either one may be null, so every
     * use goes through a safe call or a null check.
     */
    private val fusedLocationManager = LocationTracker.getInstance(Nuovo.INSTANCE.context())
    private val systemLocationManager = FallbackLocationManager.getInstance()

    init {
        fusedLocationManager?.setListener(this)
        systemLocationManager?.setCallback(this)
    }

    fun scheduleLocationSync() {
        // The fixed work name lets enqueueReplaceWork put each new request in the place of one
        // already queued under that name.
        WorkScheduler.enqueueReplaceWork("com.fenvelia.mobilock.worker.onetime.LocationSyncWork", LocationSyncWork.createRequest())
    }

    override fun onApiClientConnected(mGoogleApiClient: GoogleApiClient?) {
        AppLogger.d("Location api connected")
    }

    /*
    Start a timeout and get a location in fusedLocationManager if it event not get location in 3 minutes
    then we start a normal location manager
     */
    fun startFallbackTimer() {
        // Clearing the flag keeps a fix from an earlier round from suppressing the fallback in
        // this round.
        fusedLocationReceived = false
        fusedLocationManager?.connect()
        // A timer that is still pending is kept. A second call within three minutes reconnects the
        // tracker but does not push the deadline back.
        if (locationTimeout == null ||
            locationTimeout?.isDisposed == true
        ) {
            locationTimeout =
                Observable.just(true)
                    .delay(3, TimeUnit.MINUTES)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<Boolean>() {
                        override fun onNext(aBoolean: Boolean) {
                            // For example, if the tracker is connected but reports no availability
                            // and no fused fix has arrived, the system manager starts. If a fused
                            // fix has already arrived, the system manager does not start, whatever
                            // the connection state.
                            if (fusedLocationManager != null && !fusedLocationReceived && (!fusedLocationManager.isConnected() || !fusedLocationManager.isLocationAvailable())) {
                                if (systemLocationManager != null) {
                                    AppLogger.d("We couldn't got the fused location so fallback to system location manager")
                                    systemLocationManager.start()
                                }
                            }
                        }

                        // Errors and completion are ignored, and the timer only acts in onNext.
                        override fun onError(e: Throwable) {}
                        override fun onComplete() {}
                    })
        }
    }

    fun stopLocationUpdates() {
        fusedLocationManager?.stopPeriodicUpdates()
        systemLocationManager?.stop()
    }

    override fun onLocationChanged(currentLocation: Location?, source: LocationSource?) {
        // A null fix from the fused source starts the system manager at once, without waiting for
        // the timer. A null fix from any other source is simply dropped.
        if (currentLocation == null) {
            if (source == LocationSource.FUSED_LOCATION) {
                systemLocationManager?.start()
            }
            return
        }

        if (source != null) {
            AppLogger.d("Found location by - %s", source.name)
        }

        // Once fused delivered a location, the system location manager is not needed
        if (source == LocationSource.FUSED_LOCATION) {
            // Setting this flag stops the pending timer from starting the system manager when it
            // fires.
            fusedLocationReceived = true
            // If fallback location manager is waiting for the location to be fetched
            // stop it as we got the location already from fused location
            if (systemLocationManager?.isRunning() == true) {
                AppLogger.d("MLMS - Fused Location received, stopping Location Manager")
                systemLocationManager.stop()
            }
        }

        // The address starts empty and is filled in by reverse geocoding below.
        val location =
            DeviceLocation(
                currentLocation.latitude,
                currentLocation.longitude,
                "",
                currentLocation.hasAccuracy(),
                currentLocation.accuracy
            )
        // The raw Location is kept alongside the derived fields.
        location.setLocationObject(currentLocation)

        // Update the address
        val address = GeocodeHelper.reverseGeocode(location)
        // The address is set before the timestamp update and the save, so the stored record
        // includes it.
        location.address = address

        // Update the timestamp to current
        location.updateTimeToCurrent()

        // Save the location
        DeviceLocation.saveLocations(location)

        // We got the location
        scheduleLocationSync()

        // Stop periodic location updates as we received the desired
        // location
        stopLocationUpdates()
    }

    override fun onLocationUnavailable() {
        AppLogger.d("Location api Disconnected")
    }

    /**
     * A failed fused connection starts the system manager right away instead of waiting for the
     * three-minute timer.
     */
    override fun onConnectionFailed(result: ConnectionResult?) {
        systemLocationManager?.start()
    }

    /**
     * Before Pie, the device-owner path is tried first. From Pie on, or when that path returns
     * false, the activity route is used. Only ActivityNotFoundException is caught here.
     */
    fun handleResolution(status: Status?, desiredMode: Int) {
        // Try via DO
        try {
            // trySetLocationMode also returns false when the mode is -1, when the app is not
            // device owner, or when the device lacks GPS. Any of these leads to the dialog route.
            if (!DeviceUtils.isAtLeastPie() && trySetLocationMode(desiredMode)) {
                AppLogger.d("Set Location Prio using DO")
            } else {
                // Go for GUI Dialog
                AppLogger.d("Set Location Prio by showing location dialog")

                if (status != null) {
                    DeviceUtils.setComponentEnabled(
                        Nuovo.INSTANCE.context(),
                        true,
                        LocationSettingActivity::class.java
                    )
                    val intent =
                        Intent(
                            Nuovo.INSTANCE.context(),
                            LocationSettingActivity::class.java
                        )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The Status is passed to LocationSettingActivity under the "result" key.
                    intent.putExtra("result", status)
                    // The activity receives the same lock-task preference that is read below to
                    // decide whether to delay.
                    intent.putExtra("enforce_lock_task", SecurePreferences.getBoolean("key_is_locked_in_nuovo", false))

                    // check if Nuovo is running in Lock Task Mode or not
                    if (SecurePreferences.getBoolean("key_is_locked_in_nuovo", false)) {
                        // running in LTM, start LocationSettingActivity after a delay
                        CompletableSchedulers.delayOnIoThread(
                            5,
                            TimeUnit.SECONDS,
                            DelayedLocationSettingsStart(intent)
                        )
                    } else {
                        // running in non-Lock Task Mode, no need to delay
                        Nuovo.INSTANCE.context()
                            .startActivity(intent)
                    }
                } else {
                    // Without a Status, the activity has nothing to resolve, so nothing is
                    // started.
                    AppLogger.d("Got status null so don't start LocationSettingActivity for resolution")
                }
            }
        } catch (e: ActivityNotFoundException) {
            AppLogger.w(e, "exp while start LocationSettingActivity")
            e.printStackTrace()
        }

    }

    /**
     * Delayed start of LocationSettingActivity, run after the gms package is unsuspended.
     */
    class DelayedLocationSettingsStart(private val intent: Intent) : ActionObserver() {
        /**
         * The unsuspend call comes first so that the activity starts only after that call returns.
         * This runs on the io thread after the five-second delay.
         */
        override fun runAction() {
            DevicePolicyController.setPackageSuspended("com.google.android.gms", false)

            val context = Nuovo.INSTANCE.context()
            context.startActivity(intent)
        }
    }

        /**
         * This returns true once every precondition holds, even if no DevicePolicyManager was
         * available and nothing was written. It returns false if a precondition fails or if
         * setSecureSetting throws.
         */
        fun trySetLocationMode(mode: Int): Boolean {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AdminHelper.isDeviceOwner() &&
                    mode != -1 && LocationHelper.hasGpsFeature(Nuovo.INSTANCE.context())
                ) {
                    val devicePolicyManager: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
                    if (devicePolicyManager != null) {
                        // The mode is written as its decimal string; for example, mode 3 becomes
                        // "3".
                        devicePolicyManager.setSecureSetting(
                            AdminHelper.getAdminComponent(), "location_mode",
                            java.lang.String.valueOf(mode)
                        )
                    }

                    return true
                }
            } catch (ule: Exception) {
                AppLogger.d("Exception while setting Location using DO", ule)
            }

            return false
        }
}
