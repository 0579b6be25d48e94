// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.deviceinfo;

import android.os.Build;

public class DeviceInventory {
    public String getSerialNumber() {
        return Build.SERIAL;
    }
}
