package com.fenvelia.mobilock.nuovo.sdk.internal.permissions;

import app.permission.PermissionDeniedResponse;
import app.permission.PermissionGrantedResponse;
import app.permission.PermissionRequest2;

/**
 * Adapts PermissionHost to abstract hooks. getRequest calls createRequest each time, so every call
 * can yield a new request.
 */
public abstract class PermissionHostBase implements PermissionHost {

    public abstract PermissionRequest2 createRequest();

    public abstract void handleGranted(PermissionGrantedResponse response);

    public abstract void handleDenied(PermissionDeniedResponse response);

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionRequest2 getRequest()  {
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
     * Rationale callbacks are ignored unless a subclass overrides this.
     */
    @Override
    public void onRationale(PermissionErrorResponse response) {}
}
