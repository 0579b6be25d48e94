// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.kiosk;

import java.util.List;

public class KioskMode {
    /** Returns the keys whose state was applied. */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        return keys;
    }

    public boolean allowEdgeScreen(int edgeFunctions, boolean allow) {
        return true;
    }
}
