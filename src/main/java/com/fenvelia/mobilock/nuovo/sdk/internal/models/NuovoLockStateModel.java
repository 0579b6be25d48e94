/*
 * Request body pairing a client state code with a reason text. Gson sends them as client_state and
 * device_state_reason, and both are fixed when the object is built.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class NuovoLockStateModel {

  @SerializedName("client_state")
  private final int state;

  @SerializedName("device_state_reason")
  private final String reason;

  public NuovoLockStateModel(final int state, final String reason) {
    this.state = state;
    this.reason = reason;
  }
}
