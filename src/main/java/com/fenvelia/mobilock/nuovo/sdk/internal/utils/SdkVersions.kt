package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.os.Build

/**
 * Singleton. Each check reads the running API level at call time.
 */
object SdkVersions {

    fun isJellyBeanOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
    }

    fun isJellyBeanMr1OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
    }

    fun isJellyBeanMr2OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
    }

    fun isKitKatOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    fun isLollipopOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    fun isLollipopMr1OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
    }

    fun isMarshmallowOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun isNougatOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    /**
     * True only on API 23, since N is 24.
     */
    fun isMarshmallowOnly(): Boolean {
        return isMarshmallowOrLater() && !isNougatOrLater()
    }

    /**
     * True on API 26 and 27, because P starts at 28.
     */
    fun isOreoOnly(): Boolean {
        return isOreoOrLater() && !isPieOrLater()
    }

    fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    fun isPieOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    fun isQOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    fun isROrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    fun isSOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    /**
     * Compares raw levels: 24 is N and 25 is N_MR1, giving the same result as N or later but below
     * O.
     */
    fun isNougat(): Boolean {
        val i = Build.VERSION.SDK_INT
        return (i == 24) || (i == 25)
    }

    /**
     * Runtime permission grants (DevicePolicyManager.setPermissionGrantState) start at M.
     */
    fun isPermissionGrantSupported(): Boolean {
        return isMarshmallowOrLater()
    }

    /**
     * The device-owner lock screen message (DevicePolicyManager.setDeviceOwnerLockScreenInfo)
     * starts at N.
     */
    fun isLockScreenSupported(): Boolean {
        return isNougatOrLater()
    }

    /**
     * Backup service control (DevicePolicyManager.setBackupServiceEnabled) starts at O.
     */
    fun isBackupServiceSupported(): Boolean {
        return isOreoOrLater()
    }

    /**
     * Reading the lock-task list to extend it (DevicePolicyManager.getLockTaskPackages) starts at O.
     */
    fun isLockTaskUpdateSupported(): Boolean {
        return isOreoOrLater()
    }
}
