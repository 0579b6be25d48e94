/*
 * Request body for a ping. It carries the locked flag given to the constructor, a device state,
 * whether notifications are enabled for the app, and a rooted flag. The notification flag is read
 * once, when the object is built.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.annotations.SerializedName;
import com.fenvelia.mobilock.nuovo.sdk.Nuovo;

public final class NuovoPingRequest {

  @SerializedName("locked")
  private boolean isLocked;

  /**
   * Stays -1 unless setDeviceState is called, so the server receives -1 when no state was set.
   */
  @SerializedName("device_state")
  private int deviceState = -1;

  public final int getDeviceState() {
    return deviceState;
  }

  public final void setDeviceState(int deviceState) {
    this.deviceState = deviceState;
  }

  @SerializedName("are_notifications_enabled")
  private boolean areNotificationsEnabled;

  @SerializedName("rooted")
  private boolean rooted;

  public NuovoPingRequest(boolean isLocked) {
    this.isLocked = isLocked;
    // If the SDK instance, its context or the notification query throws, the flag falls back to
    // true. A failed check is therefore reported as notifications enabled.
    try {
      areNotificationsEnabled = NotificationManagerCompat.from(Nuovo.Companion.instance().context()).areNotificationsEnabled();
    } catch (Exception e) {
      areNotificationsEnabled = true;
    }
  }

  public final void setRooted(boolean rooted) {
    this.rooted = rooted;
  }
}
