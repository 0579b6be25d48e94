// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    public boolean allowSafeMode(boolean allow) {
        return true;
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return true;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        return true;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return true;
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return true;
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return true;
    }

    public boolean allowFactoryReset(boolean allow) {
        return true;
    }

    public boolean setBackup(boolean enable) {
        return true;
    }

    public boolean setCameraState(boolean enable) {
        return true;
    }

    public boolean allowSettingsChanges(boolean allow) {
        return true;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return true;
    }
}
