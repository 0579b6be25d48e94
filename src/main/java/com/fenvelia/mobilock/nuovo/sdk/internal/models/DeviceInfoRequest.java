/*
 * Wraps a DeviceInfo as the PUT body of updateDeviceInfo, nesting it under the field name device;
 * the setter replaces the wrapped instance.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

public final class DeviceInfoRequest {

    private DeviceInfo device;

    public DeviceInfoRequest(final DeviceInfo deviceInfo) {
        this.device = deviceInfo;
    }

    public final DeviceInfo getDevice() {
        return this.device;
    }

    public final void setDevice(DeviceInfo deviceInfo) {
        this.device = deviceInfo;
    }
}
