/*
 * Reacts to the end of device provisioning at most once per loaded class. It logs and dumps the
 * incoming Intent and reads the admin-extras PersistableBundle. When that bundle is non-empty, it
 * stores an enrollment token parsed from the bundle's management server URL. It then relaunches
 * the host app's launcher activity with the provisioning data as extras. fetchEnrollmentToken is
 * called before the activity is started, and a static flag makes every call after the first return
 * immediately.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.component;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.fenvelia.mobilock.nuovo.sdk.internal.SecurePreferences;
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils;

/**
 * Handles the completion of managed device provisioning.
 */
public enum ManagedDeviceSuccessHandler {
    INSTANCE;

    /**
     * Set on the first call to onProvisioningComplete and never cleared, so later calls do nothing
     * until the class is loaded again.
     */
    private static boolean handled = false;

    /**
     * Stores an enrollment token only when none is saved yet. It reads management_server from the
     * bundle and passes it to DeviceUtils.extractParamValue. An empty URL or an empty extracted
     * token is only logged. Any exception is caught and ignored, so the caller continues with the
     * relaunch.
     */
    private static void fetchEnrollmentToken(PersistableBundle adminExtrasBundle) {
        try {
            SecurePreferences instance = SecurePreferences.INSTANCE;
            // The "" default makes a missing key count as no token, which is what lets the lookup
            // below run.
            String value = instance.getString("enrollment_token", "");

            if (!TextUtils.isEmpty(value)) {
                // No need to process it further in case we already have token
                return;
            }

            String managementServerUrl =
                    adminExtrasBundle.getString("management_server");
            if (TextUtils.isEmpty(managementServerUrl)) {
                AppLogger.logger.info("Could not fetch the managed url from bundle");
                return;
            }

            DeviceUtils permissionManager = DeviceUtils.INSTANCE;
            String token =
                    permissionManager.extractParamValue(managementServerUrl);
            if (!TextUtils.isEmpty(token)) {
                instance.putValue("enrollment_token", token);
            } else {
                AppLogger.logger.info("ManagedDeviceSuccessHandler : Could not fetch the enrollment token from managed url");
            }
        } catch (Exception ignored) {

        }
    }

    public static void onProvisioningComplete(Context context, Intent intent) {
        // The flag is set before any work, so even a call that later fails or finds no extras
        // blocks all further calls.
        if (handled) return;

        handled = true;

        AppLogger.logger.info("ManagedDeviceSuccessHandler # onProfileProvisioningComplete invoked");
        AppLogger.logger.info("EMM :  Dumping ProvisioningComplete() Intent");

        if (intent != null) {
            DeviceUtils permissionManager = DeviceUtils.INSTANCE;
            permissionManager.dumpIntent(intent);
        }

        // A null intent yields null extras, which falls through to the "not found" log at the end.
        PersistableBundle adminExtras =
                intent == null ? null
                        : (PersistableBundle) intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // An empty bundle is handled the same way as a missing one, so no token is stored and no
        // activity is started.
        if (adminExtras != null && adminExtras.size() > 0) {
            try {
                fetchEnrollmentToken(adminExtras);
                // launchIntent stays null if context or PackageManager is null or the package has
                // no launcher activity. In that case nothing is started, although a token may
                // already have been stored above.
                Intent launchIntent = null;
                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null) {
                        launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    }
                }
                if (launchIntent != null) {
                    // NEW_TASK lets startActivity work from a non-activity Context, and CLEAR_TASK
                    // clears any existing task before the activity starts.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    String managedUrl = adminExtras.getString("management_server");
                    String autoEnrollmentCode = adminExtras.getString("auto_enrollment_code");
                    // The enrollment code extra is added only when non-empty, whereas
                    // auto_managed_url is always put, even when it is null.
                    if (!TextUtils.isEmpty(autoEnrollmentCode)) {
                        launchIntent.putExtra("auto_enrollment_code", autoEnrollmentCode);
                    }
                    launchIntent.putExtra("auto_managed_url", managedUrl);
                    // Pass the entire bundle to the Host app
                    launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, new Bundle(adminExtras));
                    // A failure to start the activity is caught below and only logged.
                    context.startActivity(launchIntent);
                    AppLogger.logger.info("Started Host app with provisioning data");
                }
            } catch (Exception e) {
                AppLogger.logger.info("Exception in onProfileProvisioningComplete %s", e);
            }
        } else {
            AppLogger.logger.info("Not found provisioning data bundle in provisioning intent");
        }
    }
}
