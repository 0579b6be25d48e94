// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.datetime;

public class DateTimePolicy {
    public boolean setAutomaticTime(boolean enable) {
        return true;
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        return true;
    }
}
