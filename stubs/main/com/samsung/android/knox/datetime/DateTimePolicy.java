// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.datetime;

public class DateTimePolicy {
    private boolean automaticTime = true;
    private boolean dateTimeChangeEnabled = true;

    public boolean setAutomaticTime(boolean enable) {
        automaticTime = enable;
        return true;
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        dateTimeChangeEnabled = enable;
        return true;
    }
}
