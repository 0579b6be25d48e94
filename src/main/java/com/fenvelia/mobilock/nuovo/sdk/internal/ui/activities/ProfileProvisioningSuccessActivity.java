/*
 * Activity with no layout of its own. On creation, if the app is profile owner, it passes the SDK
 * context and its launching intent to ManagedDeviceSuccessHandler. It then calls finish in both
 * cases, so it does not stay open.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.fenvelia.mobilock.nuovo.sdk.Nuovo;
import com.fenvelia.mobilock.nuovo.sdk.internal.component.ManagedDeviceSuccessHandler;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.AdminHelper;

public final class ProfileProvisioningSuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AdminHelper.Companion.isProfileOwner()) {
            ManagedDeviceSuccessHandler.INSTANCE.onProvisioningComplete(Nuovo.Companion.getINSTANCE$app_fullsdkRelease().context(), getIntent());
        }

        finish();
    }
}
