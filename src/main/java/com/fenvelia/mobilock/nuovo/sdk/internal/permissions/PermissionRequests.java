/*
 * Factory for one-permission requests. Each method builds a new PermissionRequest whose only entry
 * is one manifest permission name from the Permission enum, so callers get a fresh object on every
 * call and never share one.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils.Permission;

public final class PermissionRequests {
    /**
     * Shared instance for the non-static factories; the private constructor keeps others from
     * being made.
     */
    public static final PermissionRequests instance = new PermissionRequests();

    private PermissionRequests() {}

    /**
     * Each request wraps exactly one name in a one-element array; asking for several permissions
     * together needs a request built elsewhere.
     */
    public final PermissionRequest camera() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.CAMERA.getManifestName()})
                .build();
    }

    public final PermissionRequest coarseLocation() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.ACCESS_COARSE_LOCATION.getManifestName()})
                .build();
    }

    public final PermissionRequest fineLocation() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.ACCESS_FINE_LOCATION.getManifestName()})
                .build();
    }

    /**
     * Unlike the others this factory is static, so it is called on the class rather than through
     * instance.
     */
    public static PermissionRequest readPhoneState() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.READ_PHONE_STATE.getManifestName()})
                .build();
    }

    public final PermissionRequest readExternalStorage() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.READ_EXTERNAL_STORAGE.getManifestName()})
                .build();
    }

    public final PermissionRequest writeExternalStorage() {
        return new PermissionRequest.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.WRITE_EXTERNAL_STORAGE.getManifestName()})
                .build();
    }
}
