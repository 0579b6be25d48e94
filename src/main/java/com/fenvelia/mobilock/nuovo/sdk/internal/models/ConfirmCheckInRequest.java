/*
 * Holds the DeviceInfo sent as the body of confirmCheckIn; the constructor and the setter both
 * replace the one wrapped instance.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

@SuppressWarnings("unused")
public final class ConfirmCheckInRequest {

    private DeviceInfo deviceInfo;

    public ConfirmCheckInRequest(final DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

}
