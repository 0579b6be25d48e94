package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionDeniedResponse;
import app.permission.PermissionGrantedResponse;
import app.permission.PermissionRequest2;

/**
 * Receives the outcome of the request it supplies: granted, denied, or needing rationale.
 */
public interface PermissionHost {

    PermissionRequest2 getRequest();

    void onGranted(PermissionGrantedResponse response);

    void onDenied(PermissionDeniedResponse response);

    void onRationale(PermissionErrorResponse response);
}
