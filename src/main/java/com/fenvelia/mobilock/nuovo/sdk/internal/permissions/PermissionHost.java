/*
 * Callback contract for a permission flow: it supplies the request to ask for and receives the
 * granted, denied or rationale outcome.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionDeniedResponse;
import app.permission.PermissionGrantedResponse;
import app.permission.PermissionRequest;

public interface PermissionHost {

    PermissionRequest getRequest();

    void onGranted(PermissionGrantedResponse response);

    void onDenied(PermissionDeniedResponse response);

    void onRationale(PermissionErrorResponse response);
}
