/*
 * Declares inserting, clearing and reading back a single phase locking settings record.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings;

public interface PhaseLockingSettingsDao {

    void insertSettings(PhaseLockingSettings settings);

    void deleteAllSettings();

    PhaseLockingSettings getSettingsWithLimit(int limit);
}
