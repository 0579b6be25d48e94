/*
 * Models a server error body parsed by Gson: a numeric code and an error_message text, each with a
 * getter and a setter.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * Error code and message returned by the server.
 */
public final class RestError {

  /**
   * Stays 0 when the error body carries no code key.
   */
  @SerializedName("code")
  private int code;

  @SerializedName("error_message")
  private String errorMessage;

  public final int getCode() {
    return code;
  }

  public final void setCode(int code) {
    this.code = code;
  }

  public final String getErrorMessage() {
    return errorMessage;
  }

  public final void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
