package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionRequest2;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.PermissionUtils.Permission;

/**
 * Stateless singleton. Each method creates a new request on every call, so results are never
 * shared between callers.
 */
public final class PermissionRequests {
    /**
     * The private constructor makes this the only instance.
     */
    public static final PermissionRequests instance = new PermissionRequests();

    private PermissionRequests() {}

    /**
     * Each request names exactly one permission by its manifest name. Asking for several at once
     * needs a separately built request.
     */
    public final PermissionRequest2 camera() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.CAMERA.getManifestName()})
                .build();
    }

    public final PermissionRequest2 coarseLocation() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.ACCESS_COARSE_LOCATION.getManifestName()})
                .build();
    }

    public final PermissionRequest2 fineLocation() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.ACCESS_FINE_LOCATION.getManifestName()})
                .build();
    }

    public static PermissionRequest2 readPhoneState() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.READ_PHONE_STATE.getManifestName()})
                .build();
    }

    public final PermissionRequest2 readExternalStorage() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.READ_EXTERNAL_STORAGE.getManifestName()})
                .build();
    }

    public final PermissionRequest2 writeExternalStorage() {
        return new PermissionRequest2.PermissionRequestBuilder()
                .withPermissions(new String[]{Permission.WRITE_EXTERNAL_STORAGE.getManifestName()})
                .build();
    }
}
