/*
 * Forms the body for sendDownloadAckStatus: a list of per-package download statuses sent under the
 * logs key. getModels and getMModels, like setModels and setMModels, are aliases over the one
 * mModels field, which stays null until one of the setters runs.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * List of DownloadingAcknowledgementModels
 */
public final class DownloadingAcknowledgementMainModel  {

  @SerializedName("logs")
  private List<DownloadingAcknowledgementModel> mModels;

  public DownloadingAcknowledgementMainModel() {

  }

  public final List<DownloadingAcknowledgementModel> getModels() {
    return this.mModels;
  }

  public final List<DownloadingAcknowledgementModel> getMModels() {
    return this.mModels;
  }

  public final void setModels(List<DownloadingAcknowledgementModel> array) {
    this.mModels = array;
  }

  public final void setMModels(List<DownloadingAcknowledgementModel> array) {
    this.mModels = array;
  }
}
