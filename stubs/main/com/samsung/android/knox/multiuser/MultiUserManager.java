// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    public boolean allowMultipleUsers(boolean allow) {
        return true;
    }
}
