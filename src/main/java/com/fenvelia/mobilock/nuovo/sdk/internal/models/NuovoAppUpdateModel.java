/*
 * Holds one app-update entry as parsed by Gson: the download url, package name, version code and
 * name, icon url, label, checksum and target SDK, plus flags for deletion and for preferring the
 * latest version. Fields without @SerializedName (url, label, checksum, deleted) match JSON keys
 * of the same name. Only the deleted flag, the prefer-latest flag and targetSdkVersion can be
 * changed after parsing.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class NuovoAppUpdateModel {
   private  String url;
   @SerializedName("package")
   private  String packageName;
   @SerializedName("version_code")
   private  int versionCode;
  @SerializedName("icon_url")
  private  String iconUrl;
  /**
   * Kept as a String rather than a number, so any comparison with an SDK level has to parse it
   * first.
   */
  @SerializedName("target_sdk_version")
  private  String targetSdkVersion;
  @SerializedName("version_name")
  private  String versionName;
   private  String label;
   private  String checksum;
   private  boolean deleted;
  /**
   * Mapped from prefer_latest, so the JSON name and the accessor names differ.
   */
  @SerializedName("prefer_latest")
  private  boolean preferUpgradedVersion;
  /**
   * Gson runs the field initializers through the no-argument constructor, so -1 remains when
   * updated_at is not sent.
   */
  @SerializedName("updated_at")
  private  long updatedAt =-1 ;
  @SerializedName("sdk_version")
   private  String sdkVersion;

  public final String getChecksum() {
    return checksum;
  }

  public final boolean getDeleted() {
    return deleted;
  }

  public final String getIconUrl() {
    return iconUrl;
  }

  public final String getLabel() {
    return label;
  }

  public final String getPackageName() {
    return packageName;
  }

  public final boolean getPreferUpgradedVersion() {
    return preferUpgradedVersion;
  }

  public final void setTargetSdkVersion(String targetSdkVersion) {
    this.targetSdkVersion = targetSdkVersion;
  }

  public final String getTargetSdkVersion() {
    return targetSdkVersion;
  }

  public final long getUpdatedAt() {
    return updatedAt;
  }

  public final String getUrl() {
    return url;
  }

  public final int getVersionCode() {
    return versionCode;
  }

  public final String getVersionName() {
    return versionName;
  }

  /**
   * Same value as getDeleted; both spellings read the one field.
   */
  public final boolean isDeleted() {
    return deleted;
  }

  public final boolean isPreferUpgradedVersion() {
    return preferUpgradedVersion;
  }

  public final void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public final void setPreferUpgradedVersion(boolean preferUpgradedVersion) {
    this.preferUpgradedVersion = preferUpgradedVersion;
  }
}
