/*
 * Sync-settings result built from a Retrofit response, keeping its body (null if the response is
 * null), or from a SyncSettings value directly. In that second case getResponse returns null.
 */
package app.result;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings;

import retrofit2.Response;

public final class SyncSettingsResult extends ApiResponse {

    private final SyncSettings settings;

    public SyncSettingsResult(Response<SyncSettings> response) {
        super(response);
        this.settings = response == null ? null : response.body();
    }

    public final SyncSettings getSettings() {
        return settings;
    }

    public SyncSettingsResult(SyncSettings settings) {
        super(null);
        this.settings = settings;
    }
}
