// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    /** Knox API level of the stand-in device (the highest level the project's version table names). */
    private static final int API_LEVEL = 27;

    private static EnterpriseDeviceManager instance;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final KioskMode kioskMode = new KioskMode();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final DeviceInventory deviceInventory = new DeviceInventory();
    private final LockscreenOverlay lockscreenOverlay = new LockscreenOverlay();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final RemoteInjection remoteInjection = new RemoteInjection();

    /** One manager per process, so policies set through one call are read back through the next. */
    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public boolean setAdminRemovable(boolean removable) {
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public DeviceInventory getDeviceInventory() {
        return deviceInventory;
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return lockscreenOverlay;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public RemoteInjection getRemoteInjection() {
        return remoteInjection;
    }
}
