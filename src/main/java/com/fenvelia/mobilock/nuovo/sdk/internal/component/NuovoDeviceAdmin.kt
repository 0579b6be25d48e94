/*
 * Serves as the device-admin receiver. Admin enablement, managed-profile provisioning and boot
 * completion are the callbacks that do work; the others call the base method and log. Work waits
 * for a device auth token, with two exceptions: boot always initializes the SDK, and provisioning
 * completion always goes to ManagedDeviceSuccessHandler.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.UserHandle
import app.policy.DeviceAuthToken
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentMode
import com.fenvelia.mobilock.nuovo.sdk.EnrollmentStatus
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.EnrollmentUi
import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DeviceInfoWork
import com.fenvelia.mobilock.nuovo.sdk.internal.workers.DevicePropertiesWorker

/**
 * Custom implementation of DeviceAdminReceiver. Nuovo SDK will properly override and handle
 * the device admin activation related flow in this receiver.
 */
class NuovoDeviceAdmin : DeviceAdminReceiver() {
    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        AppLogger.i("NuovoDeviceAdmin # onDisabled invoked")
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        AppLogger.i("NuovoDeviceAdmin # onEnabled invoked")
        // Before authentication, enabling the admin starts no policy work and the event is only
        // logged.
        if (DeviceAuthToken.hasToken()) {
            // Only Samsung devices in KNOX_SUPPORTED mode schedule license activation; any other
            // device or mode just logs.
            if (DeviceUtils.isSamsung() && DevicePolicyController.getEnrollmentMode() == EnrollmentMode.KNOX_SUPPORTED) {
                DevicePolicyController.scheduleLicenseActivation()
                // The enrollment UI is told that activation is in progress as soon as it is
                // scheduled, before any result arrives.
                EnrollmentUi.handleEnrollmentStatus(EnrollmentStatus.KNOX_ACTIVATION_IN_PROGRESS)
            } else {
                AppLogger.i("Device Admin Activated, but not support")
            }
        } else {
            AppLogger.i("NuovoDeviceAdmin # onEnabled - Ignoring device admin activation call to activate the default restriction policy as we are not yet authenticated")
        }
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        super.onLockTaskModeEntering(context, intent, pkg)
        AppLogger.i("NuovoDeviceAdmin # onLockTaskModeEntering invoked")
    }

    override fun onProfileProvisioningComplete(context: Context, provisioningIntent: Intent) {
        super.onProfileProvisioningComplete(context, provisioningIntent)
        AppLogger.i("NuovoDeviceAdmin # onProfileProvisioningComplete invoked")

        // This hand-off runs without the token check used in onEnabled.
        ManagedDeviceSuccessHandler.onProvisioningComplete(context, provisioningIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call keeps DeviceAdminReceiver's own dispatch to the admin callbacks; the boot
        // handling below is in addition to it.
        super.onReceive(context, intent)
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            AppLogger.i("NuovoDeviceAdmin # onBootComplete")
            // Initialization comes before the token check, so the SDK is set up on every boot,
            // whether authenticated or not.
            Nuovo.instance().initialize(context) // Initialize the SDK on boot
            if (DeviceAuthToken.hasToken().not()) {
                AppLogger.i("Received boot complete event but sdk not authenticated so not scheduling alarms")
                return
            }
            // On each authenticated boot the managed apps are refreshed and both workers are
            // scheduled.
            DevicePolicyController.refreshManagedApps(true)
            DeviceInfoWork.schedule(false)
            DevicePropertiesWorker.schedule()
            // Stores a flag that requests a push token sync.
            SecurePreferences.putValue("force_sync_push_token", true)
        }
    }

    override fun onUserAdded(context: Context, intent: Intent, newUser: UserHandle) {
        super.onUserAdded(context, intent, newUser)
        AppLogger.i("NuovoDeviceAdmin DeviceAdminUtils::onUserAdded-> $newUser")
    }

    override fun onUserRemoved(context: Context, intent: Intent, removedUser: UserHandle) {
        super.onUserRemoved(context, intent, removedUser)
        AppLogger.i("NuovoDeviceAdmin DeviceAdminUtils::onUserRemoved-> $removedUser")
    }

}
