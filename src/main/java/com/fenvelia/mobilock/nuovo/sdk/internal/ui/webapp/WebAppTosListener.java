/*
 * Receives outcomes of terms-of-service steps: done, accepted, rejected, location terms accepted.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp;

public interface WebAppTosListener {
    void onTOSDone();

    void onTOSAccepted();

    void onTOSRejected();

    void onLocationTOSAccepted();
}
