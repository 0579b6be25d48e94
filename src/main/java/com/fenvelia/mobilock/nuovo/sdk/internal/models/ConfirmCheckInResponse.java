package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * The POJO representing the response received after confirming a device check-in.
 * The response is sent in the form of a JSON POJO. According to the JSON POJO, the received data
 * is mapped to this POJO instance.
 */
@SuppressWarnings("unused")
public final class ConfirmCheckInResponse {

    /**
     * The unique identifier of the device checked in
     */
    @SerializedName("device_id")
    private final String deviceId;

    /**
     * Null when the response carries no "eula_url".
     */
    @SerializedName("eula_url")
    private String eulaURL;

    /**
     * Gson uses this no-arg constructor, so a response without "device_id" leaves deviceId as "".
     */
    public ConfirmCheckInResponse() {
        deviceId = "";
    }

    public final String deviceId() {
        return deviceId;
    }

    public final String getEulaURL() {
        return eulaURL;
    }
}
