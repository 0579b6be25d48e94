/*
 * Callback contract through which location code reports new fixes tagged with their
 * LocationSource, GoogleApiClient connection success or failure, and the case where no location is
 * available.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.location;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public interface LocationUpdateListener {
    void onLocationChanged(final Location location, LocationSource locationSource);

    void onApiClientConnected(final GoogleApiClient googleApiClient);

    void onConnectionFailed(final ConnectionResult connectionResult);

    void onLocationUnavailable();
}
