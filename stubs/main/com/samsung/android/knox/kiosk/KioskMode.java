// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.kiosk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {
    private final Set<Integer> blockedHardwareKeys = new HashSet<>();
    private int blockedEdgeFunctions = 0;

    /** Returns the keys whose state was applied. */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        List<Integer> applied = new ArrayList<>();
        if (keys == null) return applied;
        for (Integer key : keys) {
            if (allow) {
                blockedHardwareKeys.remove(key);
            } else {
                blockedHardwareKeys.add(key);
            }
            applied.add(key);
        }
        return applied;
    }

    public boolean allowEdgeScreen(int edgeFunctions, boolean allow) {
        if (allow) {
            blockedEdgeFunctions &= ~edgeFunctions;
        } else {
            blockedEdgeFunctions |= edgeFunctions;
        }
        return true;
    }
}
