/*
 * Location utilities: feature and provider checks, the system location mode, a one-shot last-known
 * fix, and the rule for choosing between two fixes. getFallbackLocation() reads the last-known GPS
 * and network fixes and picks one with isNewLocationBetter, passing isStable false.
 * FallbackLocationManager calls isGpsProviderEnabled when it chooses a provider.
 * toPlayServicesPriority maps a LocationPriority index to an integer code.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils

internal object LocationHelper {

    fun hasGpsFeature(context: Context): Boolean {
        return DeviceUtils.hasSystemFeature(context, PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Reports whether the provider is switched on, not whether the hardware exists; hasGpsFeature
     * covers the hardware.
     */
    fun isGpsProviderEnabled(c: Context): Boolean {
        val locationManager = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    // Returns LOCATION_MODE_OFF when the mode can't be read
    val locationMode: Int
        get() {
            // From KitKat on, the mode is read directly. Before that, it is derived from the
            // comma-separated string of allowed providers.
            if (DeviceUtils.isAtLeastKitKat()) {
                try {
                    return Settings.Secure.getInt(Nuovo.INSTANCE.context().getContentResolver(),
                            Settings.Secure.LOCATION_MODE)
                } catch (e: Settings.SettingNotFoundException) {
                    // Falls through to the final LOCATION_MODE_OFF return.
                    e.printStackTrace()
                }

            } else {
                val locationProviders = Settings.Secure.getString(Nuovo.INSTANCE.context().getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED)

                if (!TextUtils.isEmpty(locationProviders)) {
                    // Substring checks, e.g. "gps,network" gives HIGH_ACCURACY, "gps" gives
                    // SENSORS_ONLY, "network" gives BATTERY_SAVING, and anything else falls to
                    // OFF.
                    if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                        return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                    } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                        return Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                    } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                        return Settings.Secure.LOCATION_MODE_BATTERY_SAVING
                    }
                }

                return Settings.Secure.LOCATION_MODE_OFF
            }

            return Settings.Secure.LOCATION_MODE_OFF
        }

    fun getFallbackLocation(): Location? {
        val locationManager = Nuovo.INSTANCE.context().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var location: Location? = null
        try {
            // Either read can throw SecurityException without permission; the catch below then
            // leaves the result null.
            val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val networorkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (gpsLocation != null || networorkLocation != null) {
                // GPS is passed as the new fix and network as the old one. GPS wins when it alone
                // exists or is more accurate; e.g. GPS at 30 m and network at 500 m gives a delta
                // of -470, so GPS is returned.
                val isGPSBetter = isNewLocationBetter(gpsLocation, networorkLocation, false)
                AppLogger.info("MLMS - Fallback Location comparing GPS and N/W and GPS is better %s", isGPSBetter)
                location = if (isGPSBetter) gpsLocation else networorkLocation
            }
        } catch (e: SecurityException) {
            AppLogger.info("MLMS - Unable to get fallback location because of MLP don't have location permission ex: %s", e)
        } catch (e: Exception) {
            // Ignore
        }

        return location

    }

    /**
     * A null new fix is never better, and a non-null new fix always beats a null old one. Accuracy
     * is a radius in metres, so a negative delta means the new fix is tighter.
     */
    fun isNewLocationBetter(newLocation: Location?, oldLocation: Location?, isStable: Boolean): Boolean {
        if (newLocation == null && oldLocation == null) return false
        if (newLocation == null && oldLocation != null) return false
        if (newLocation != null && oldLocation == null) return true

        val distance = newLocation!!.distanceTo(oldLocation!!).toInt()
        AppLogger.debug("BLC - Location Received For Comparison, New (hasAccuracy %s and Accuracy %s)  Old (hasAccuracy %s and Accuracy %s)" + "Distance Travelled %d and isStable %s",
                newLocation!!.hasAccuracy(), newLocation.accuracy, oldLocation!!.hasAccuracy(), oldLocation!!.accuracy,
                distance, isStable)

        // An equal timestamp counts as not newer.
        val isTimeNewer = newLocation!!.time - oldLocation!!.time > 0

        val accuracyDelta = newLocation!!.accuracy - oldLocation!!.accuracy
        val isLessAccurate = accuracyDelta > 0
        val isBetterAccurate = accuracyDelta < 0
        // True when the new fix is more than 200 m looser than the old one.
        val isGreatlyNotAccurate = accuracyDelta > 200

        val isFromSameProvider = providersEqual(newLocation.provider, oldLocation!!.provider)

        // Determine location quality using a combination of timeliness and accuracy
        if (isBetterAccurate) {
            return if (isStable) {
                return if (distance >= 20 || accuracyDelta <= -50) {
                    AppLogger.debug("BLC - More distance or more delta")
                    true
                } else {
                    AppLogger.debug("BLC - Old is better 1")
                    false
                }
            } else {
                true
            }
        } else if (isTimeNewer && !isLessAccurate) {
            return if (isStable) {
                if (distance >= 20) {
                    AppLogger.debug("BLC - More distance or more delta 1")
                    true
                } else {
                    AppLogger.debug("BLC - Old is better 2")
                    false
                }
            } else {
                true
            }
        } else if (isTimeNewer && !isGreatlyNotAccurate && isFromSameProvider) {
            return if (isStable) {
                if (distance >= 20) {
                    AppLogger.debug("BLC - More distance or more delta 2")
                    true
                } else {
                    AppLogger.debug("BLC - Old is better 3")
                    false
                }
            } else {
                AppLogger.debug("BLC - NEW is better generic")
                true
            }
        }

        // Covers older fixes that are not tighter, newer looser fixes from another provider, and
        // fixes more than 200 m looser.
        AppLogger.debug("BLC - Old is better default")
        return false
    }

    fun providersEqual(provider1: String?, provider2: String?): Boolean {
        // Two nulls count as equal; one null and one non-null do not.
        return if (provider1 == null) provider2 == null else provider1 == provider2
    }

    fun toPlayServicesPriority(priority: Int): Int {
        if (priority == -1)
            return -1

        // priority indexes values() by declaration order, not by the value field. E.g. 3 is
        // HIGH_ACCURACY and gives 3, 0 is BALANCED and gives 2, and 1 or 2 give -1. Any other
        // index besides -1 throws ArrayIndexOutOfBoundsException.
        when (LocationPriority.values()[priority].value) {
            LocationPriority.PRIORITY_HIGH_ACCURACY.value -> return 3
            LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY.value -> return 2
            else -> return -1
        }
    }
}
