// Stand-in for the Samsung Knox SDK (not the real one): only the members this project calls.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    private boolean outgoingSms = true;
    private boolean incomingSms = true;

    public boolean allowOutgoingSms(boolean allow) {
        outgoingSms = allow;
        return true;
    }

    public boolean allowIncomingSms(boolean allow) {
        incomingSms = allow;
        return true;
    }

    public boolean isOutgoingSmsAllowed() {
        return outgoingSms;
    }

    public boolean isIncomingSmsAllowed() {
        return incomingSms;
    }

    public boolean setOutgoingCallRestriction(String pattern) {
        return true;
    }

    public boolean removeOutgoingCallRestriction() {
        return true;
    }
}
