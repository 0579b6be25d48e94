/*
 * Holds one SyncSettings reference, fixed at construction by a final field and returned as is by
 * getSettings.
 */
package app.result;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings;

public final class SyncSettingsHolder {

    private final SyncSettings settings;

    public SyncSettingsHolder(SyncSettings settings) {
        this.settings = settings;
    }

    public final SyncSettings getSettings() {
        return settings;
    }
}
