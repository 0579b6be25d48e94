/*
 * Holds the reply to a wipe confirmation: wipe_data maps to isActionConfirmed and success maps to
 * isSuccessful. Only the confirmation flag can be changed after parsing.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class WipeActionConfirmResponse {

    public final boolean isActionConfirmed() {
        return isActionConfirmed;
    }

    public final boolean isSuccessful() {
        return isSuccessful;
    }

    @SerializedName("wipe_data")
    private boolean isActionConfirmed;

    @SerializedName("success")
    private boolean isSuccessful;

    public final void setActionConfirmed(boolean actionConfirmed) {
        isActionConfirmed = actionConfirmed;
    }
}
