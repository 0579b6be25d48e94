/*
 * Holds license keys parsed from a server response, one field per JSON key. There are three
 * single-string keys and one array of keys. Every field is null until Gson fills it from a present
 * key or a setter runs, and an absent key leaves its field null.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

public final class EnterpriseLicenseKey {

    @SerializedName("knox_sdk_key")
    private String knoxLicenseKey;

    /**
     * Read from the plain key JSON name, unlike the current key's more specific name above it.
     */
    @SerializedName("key")
    private String knoxOldLicenseKey;

    /**
     * An array, so the response can carry several keys under this name; the getter returns the
     * array itself, not a copy.
     */
    @SerializedName("lenovo_sdk_keys")
    private String[] lenovoLicenseKey;

    @SerializedName("knox_backward_compatible_key")
    private String knoxBackwardCompatibleLicenseKey;

    public final String getKnoxLicenseKey() {
        return knoxLicenseKey;
    }

    public final void setKnoxLicenseKey(final String knoxLicenseKey) {
        this.knoxLicenseKey = knoxLicenseKey;
    }

    public final String getKnoxOldLicenseKey() {
        return knoxOldLicenseKey;
    }

    /**
     * This setter and setKnoxOldLicenseKey at the end of the class both write the same field, so
     * either can be used.
     */
    public final void setKnoxOldKey(final String knoxOldLicenseKey) {
        this.knoxOldLicenseKey = knoxOldLicenseKey;
    }

    public final String getKnoxBackwardCompatibleLicenseKey() {
        return knoxBackwardCompatibleLicenseKey;
    }

    public final void setKnoxBackwardCompatibleLicenseKey(String knoxBackwardCompatibleLicenseKey) {
        this.knoxBackwardCompatibleLicenseKey = knoxBackwardCompatibleLicenseKey;
    }

    public final String[] getLenovoLicenseKey() {
        return lenovoLicenseKey;
    }

    public final void setLenovoLicenseKey(String[] lenovoLicenseKey) {
        this.lenovoLicenseKey = lenovoLicenseKey;
    }

    public final void setKnoxOldLicenseKey(String knoxOldLicenseKey) {
        this.knoxOldLicenseKey = knoxOldLicenseKey;
    }
}
