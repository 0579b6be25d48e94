// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private boolean multipleUsersAllowed = true;

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsersAllowed = allow;
        return true;
    }
}
