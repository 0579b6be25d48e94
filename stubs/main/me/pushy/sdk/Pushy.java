// Stand-in for the Pushy push SDK (not the real one): only the members this project calls.
package me.pushy.sdk;

import android.content.Context;

import java.util.UUID;

public class Pushy {
    private static final String PREFS = "pushy_stand_in";
    private static final String TOKEN = "device_token";

    /** Starts listening for pushes; the stand-in has no push server, so nothing arrives. */
    public static void listen(Context context) {
        prefs(context).edit().putBoolean("listening", true).apply();
    }

    /** Returns this device's token, making one on the first call. */
    public static String register(Context context) {
        String token = prefs(context).getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(TOKEN, token).apply();
        }
        return token;
    }

    /** Drops this device's token, so the next register makes a new one. */
    public static void unregister(Context context) {
        prefs(context).edit().remove(TOKEN).apply();
    }

    static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
