// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox;

public class AppIdentity {
    public AppIdentity(String packageName, String signature) {
    }
}
