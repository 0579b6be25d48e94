package com.fenvelia.mobilock.nuovo.sdk.internal.location;

/**
 * Each location update is tagged with one of these values.
 */
public enum LocationSource {
    /** Fused location provider based location source. */
    FUSED_LOCATION,

    /** Android framework's inbuilt location service. */
    SYSTEM_LOCATION,
}
