/*
 * Exposes a permission request and takes the combined response for several permissions through
 * attach.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.MultiplePermissionsResponse;
import app.permission.PermissionRequest;

public interface PermissionRequester {

    /**
     * Access to the request object
     */
    PermissionRequest request();

    void attach(MultiplePermissionsResponse response);
}
