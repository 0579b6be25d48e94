// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.remotecontrol;

import android.view.KeyEvent;

public class RemoteInjection {
    /** The stand-in device has no input system to deliver the event to. */
    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        return true;
    }
}
