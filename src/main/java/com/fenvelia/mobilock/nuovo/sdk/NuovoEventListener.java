/*
 * Callback contract for lock, unlock, enrollment status, library initialisation and new reminder
 * events; three callbacks return a value to the caller.
 */
package com.fenvelia.mobilock.nuovo.sdk;

import android.content.Intent;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message;

public interface NuovoEventListener {
    Intent onDeviceLocked();

    void onDeviceUnLocked();

    boolean onEnrollmentStatusUpdated(EnrollmentStatus enrollmentStatus);

    void onLibraryInitialised();

    boolean postNewReminder(Message message);
}
