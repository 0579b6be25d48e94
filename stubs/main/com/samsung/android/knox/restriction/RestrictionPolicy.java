// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    private boolean safeMode = true;
    private boolean usbMediaPlayer = true;
    private boolean statusBarExpansion = true;
    private boolean usbDebugging = true;
    private boolean firmwareRecovery = true;
    private boolean usbHostStorage = true;
    private boolean factoryReset = true;
    private boolean backup = true;
    private boolean camera = true;
    private boolean settingsChanges = true;
    private boolean nonMarketApps = true;

    public boolean allowSafeMode(boolean allow) {
        safeMode = allow;
        return true;
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        usbMediaPlayer = enable;
        return true;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        statusBarExpansion = allow;
        return true;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebugging = enable;
        return true;
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        firmwareRecovery = allow;
        return true;
    }

    public boolean allowUsbHostStorage(boolean allow) {
        usbHostStorage = allow;
        return true;
    }

    public boolean allowFactoryReset(boolean allow) {
        factoryReset = allow;
        return true;
    }

    public boolean setBackup(boolean enable) {
        backup = enable;
        return true;
    }

    public boolean setCameraState(boolean enable) {
        camera = enable;
        return true;
    }

    public boolean allowSettingsChanges(boolean allow) {
        settingsChanges = allow;
        return true;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        nonMarketApps = allow;
        return true;
    }
}
