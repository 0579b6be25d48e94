/*
 * Adapter that maps the PermissionHost callbacks onto abstract hooks. getRequest builds a new
 * request through createRequest on each call. onGranted and onDenied forward to handleGranted and
 * handleDenied, so subclasses implement only those three.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionDeniedResponse;
import app.permission.PermissionGrantedResponse;
import app.permission.PermissionRequest;

public abstract class PermissionHostBase implements PermissionHost {

    public abstract PermissionRequest createRequest();

    public abstract void handleGranted(PermissionGrantedResponse response);

    public abstract void handleDenied(PermissionDeniedResponse response);

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionRequest getRequest()  {
        return createRequest();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDenied(PermissionDeniedResponse response) {
        handleDenied(response);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGranted(PermissionGrantedResponse response) {
        handleGranted(response);
    }

    /**
     * Rationale outcomes are dropped here; a subclass that needs them must override this method.
     */
    @Override
    public void onRationale(PermissionErrorResponse response) {}
}
