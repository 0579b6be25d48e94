/*
 * Builds the body of a license request. It takes the provider name from the caller and reads the
 * device make and model through DeviceMetrics.Device, using the SDK singleton's context. Gson then
 * writes the fields as make, model and provider_name.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;
import com.fenvelia.mobilock.nuovo.sdk.Nuovo;
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger;

public final class NuovoEnterpriseLicenseRequest {

  @SerializedName("make")
  private String make;

  @SerializedName("model")
  private String model;

  @SerializedName("provider_name")
  private final String providerName;

  public NuovoEnterpriseLicenseRequest(String providerName) {
    this.providerName = providerName;

    // Every failure in this block is logged and swallowed, including one from the SDK instance
    // lookup, so the constructor does not throw from here. Whatever was read before the failure is
    // kept: if getDeviceModel throws, make is already set and model stays null.
    try {
      final DeviceMetrics.Device deviceInfo = new DeviceMetrics.Device(Nuovo.Companion.instance().context());
      make = deviceInfo.getDeviceMake();
      model = deviceInfo.getDeviceModel();
    } catch (Exception e) {
      AppLogger.INSTANCE.logError(e, "NuovoEnterpriseLicenseRequest # Getting exception while fetching " +
          "device info");
    }
  }
}
