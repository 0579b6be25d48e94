/*
 * Holds the license keys returned by the server (key and backward_compatible_key) and turns them
 * into an EnterpriseLicenseKey on request.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class NuovoEnterpriseLicenseResponse {

  @SerializedName("key")
  private String licenseKey;

  @SerializedName("backward_compatible_key")
  private String backwardCompatibleLicenseKey;

  public final EnterpriseLicenseKey getEnterpriseKey() {
    // A new object is built on every call, so changes made to one returned key do not carry into
    // later calls.
    final EnterpriseLicenseKey key = new EnterpriseLicenseKey();
    // The single key is written into both the old-key slot and the current-key slot.
    key.setKnoxOldKey(licenseKey);
    key.setKnoxLicenseKey(licenseKey);
    key.setKnoxBackwardCompatibleLicenseKey(backwardCompatibleLicenseKey);
    return key;
  }
}
