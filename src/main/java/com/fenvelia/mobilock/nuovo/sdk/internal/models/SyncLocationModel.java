/*
 * Holds the server's location-sync setting: whether to sync, mapped from sync, and the interval,
 * mapped from duration.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class SyncLocationModel {

  @SerializedName("sync")
  private boolean shouldSyncLocation;

  /**
   * Defaults to -1, which remains when duration is missing, so callers can tell an unsent interval
   * from 0.
   */
  @SerializedName("duration")
  private long locationSyncInterval = -1;

  /**
   * Returns the same field as getShouldSyncLocation; the two differ only in name.
   */
  public final boolean shouldSyncLocation() {
    return shouldSyncLocation;
  }

  public final boolean getShouldSyncLocation() {
    return shouldSyncLocation;
  }

  public final void setShouldSyncLocation(boolean shouldSyncLocation) {
    this.shouldSyncLocation = shouldSyncLocation;
  }

  public final long getLocationSyncInterval() {
    return locationSyncInterval;
  }

  public final void setLocationSyncInterval(long locationSyncInterval) {
    this.locationSyncInterval = locationSyncInterval;
  }
}
