package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties;

/**
 * The single stored device properties row (device_properties). get returns null when none is
 * stored. All methods block the caller.
 */
public interface DevicePropertiesDao {

    DeviceProperties get();

    void insert(DeviceProperties properties);

    void delete();
}
