// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * No licence server stands behind this stand-in: every (backward-compatible) activation is
 * refused. The refusal is broadcast to this app as LICENSE_STATUS with status "fail" and an error code.
 */
public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(intent);
    }
}
