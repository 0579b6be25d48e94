/*
 * Lists SIM states. Each constant is paired with a string equal to its own name, and getValue
 * returns that string.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.utils;

public enum SimState {

    ABSENT("ABSENT"),
    READY("READY"),
    LOCKED("LOCKED"),
    IMSI("IMSI"),
    LOADED("LOADED"),
    UNKNOWN("UNKNOWN"),
    NOT_READY("NOT_READY");

    private final String value;

    SimState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
