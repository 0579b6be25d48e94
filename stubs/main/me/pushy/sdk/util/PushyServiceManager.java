// Stand-in for the Pushy push SDK (not the real one): only the members this project calls.
package me.pushy.sdk.util;

import android.content.Context;

public class PushyServiceManager {
    /** Stops listening for pushes. */
    public static void stop(Context context) {
        context.getSharedPreferences("pushy_stand_in", Context.MODE_PRIVATE).edit().putBoolean("listening", false).apply();
    }
}
