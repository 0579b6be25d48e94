// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.lockscreen;

public class LockscreenOverlay {
    private String lockScreenString = null;

    public boolean changeLockScreenString(String text) {
        lockScreenString = text;
        return true;
    }

    public String getCurrentLockScreenString() {
        return lockScreenString;
    }
}
