// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationPolicy {
    /** The home (launcher) task whose default application setDefaultApplication picks. */
    public static final Intent LAUNCHER_TASK =
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private final Map<String, ComponentName> defaultApplications = new HashMap<>();
    private final Map<String, Bundle> restrictions = new HashMap<>();

    private static String taskKey(Intent task) {
        return task.toUri(0);
    }

    public boolean setDefaultApplication(Intent task, ComponentName component) {
        defaultApplications.put(taskKey(task), component);
        return true;
    }

    public boolean removeDefaultApplication(Intent task, ComponentName component) {
        return defaultApplications.remove(taskKey(task), component);
    }

    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int state) {
        return 0;
    }

    public void setApplicationUninstallationDisabled(String packageName) {
    }

    public void setApplicationUninstallationEnabled(String packageName) {
    }

    public boolean setDisableApplication(String packageName) {
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        return true;
    }

    public boolean setApplicationInstallationMode(int mode) {
        return true;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        return true;
    }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        Bundle bundle = restrictions.get(packageName);
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public int setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        if (settings == null) {
            restrictions.remove(packageName);
        } else {
            restrictions.put(packageName, new Bundle(settings));
        }
        return 0;
    }

    /** The stand-in device installs no packages itself: false sends callers to their own installer. */
    public boolean updateApplication(String packageName) {
        return false;
    }

    /** The stand-in device removes no packages itself. */
    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }
}
