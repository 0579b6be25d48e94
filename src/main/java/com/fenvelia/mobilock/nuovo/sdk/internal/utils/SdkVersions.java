package com.fenvelia.mobilock.nuovo.sdk.internal.utils;

import android.os.Build;

/**
 * Single-value enum used as a singleton. Each check reads the running API level at call time.
 */
public enum SdkVersions {
    INSTANCE;

    public final boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public final boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public final boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public final boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public final boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public final boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public final boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public final boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * True only on API 23, since N is 24.
     */
    public final boolean isMarshmallowOnly() {
        return isMarshmallowOrLater() && !isNougatOrLater();
    }

    /**
     * True on API 26 and 27, because P starts at 28.
     */
    public final boolean isOreoOnly() {
        return isOreoOrLater() && !isPieOrLater();
    }

    public final boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public final boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public final boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public final boolean isROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public final boolean isSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Compares raw levels: 24 is N and 25 is N_MR1, giving the same result as N or later but below
     * O.
     */
    public final boolean isNougat() {
        int i = Build.VERSION.SDK_INT;
        return (i == 24) || (i == 25);
    }
}
