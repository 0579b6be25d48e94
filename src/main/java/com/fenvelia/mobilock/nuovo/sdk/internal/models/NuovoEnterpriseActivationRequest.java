/*
 * Request body that Gson serializes with two boolean flags, sdk_activated and is_device_owner.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class NuovoEnterpriseActivationRequest {

  @SerializedName("sdk_activated")
  private boolean sdkActivated;

  @SerializedName("is_device_owner")
  private boolean isDeviceOwner;
}
