/*
 * One entry of the download acknowledgement log: package name, version name, status string and
 * timestamp, each sent under its @SerializedName key. The accessor names differ from the fields:
 * getDateTime and setDateTime use timestamp, and getVersion and setVersion use versionName.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * This holds the download acknowledgement status of a package.
 */
public final class DownloadingAcknowledgementModel  {

  /**
   * A primitive long, so an entry whose setDateTime was never called sends 0.
   */
  @SerializedName("timestamp")
  private long timestamp;
  @SerializedName("package")
  private String packageName;
  @SerializedName("version_name")
  private String versionName;
  @SerializedName("status")
  private String status;

  public DownloadingAcknowledgementModel() {

  }

  public final long getDateTime() {
    return this.timestamp;
  }

  public final String getPackageName() {
    return this.packageName;
  }

  public final String getStatus() {
    return this.status;
  }

  public final String getVersion() {
    return this.versionName;
  }

  public final void setDateTime(long timestamp) {
    this.timestamp = timestamp;
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public final void setStatus(String status) {
    this.status = status;
  }

  public final void setVersion(String versionName) {
    this.versionName = versionName;
  }
}
