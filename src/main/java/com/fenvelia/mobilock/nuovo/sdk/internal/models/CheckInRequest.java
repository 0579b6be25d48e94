package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * The request model for checking in a device. This model contains detailed information about
 * the device which is supposed to be checked in, along with the codes used for the check-in.
 */
@SuppressWarnings("unused")
public final class CheckInRequest {

    /**
     * The enrollment mode of the device.
     */
    @SerializedName("enrollment_mode")
    private final int enrollmentMode;

    /**
     * The unique code associated with the initial registration of the device. This will be passed
     * for making the check-in request.
     */

    @SerializedName("code")
    private final String enrollmentCode;

    /**
     * The QR code key used for the check-in.
     */
    @SerializedName("key")
    private final String qrCodeKey;

    /**
     * This the DeviceInfo POJO which encloses all the details about the device.
     */
    private final DeviceInfo device;


    /**
     * Whether the app is the device owner.
     */
    @SerializedName("is_device_owner")
    private final boolean isDeviceOwner;

    /**
     * Sent under the key "knox_support" with the value the caller passes.
     */
    @SerializedName("knox_support")
    private final boolean knoxSupport;

    /**
     * enrollmentMode is always 10, and no parameter changes it. device has no SerializedName, so
     * Gson writes it under the key "device".
     */
    public CheckInRequest(final DeviceInfo device, final boolean knoxSupport,
                          final boolean isDeviceOwner, final String qrCodeKey,
                          final String enrollmentCode) {
        this.device = device;
        this.knoxSupport = knoxSupport;
        this.isDeviceOwner = isDeviceOwner;
        this.qrCodeKey = qrCodeKey;
        this.enrollmentCode = enrollmentCode;
        this.enrollmentMode = 10;
    }
}
