/*
 * Plain mutable holder for one SIM's details: slot index, IMSI, ICCID, phone number and carrier.
 * The single constructor fills every field, and each field has a matching getter and setter with
 * no checks. Any field may therefore hold null, and the slot index may be any int.
 */
package com.fenvelia.mobilock.nuovo.sdk;

public final class NUSimInfo {
    private String carrier;
    private String iccid;
    private String imsi;
    private String phoneNumber;
    /**
     * The -1 initializer is always replaced, because the only constructor assigns slot_index from
     * its argument.
     */
    private int slot_index = -1;

    /**
     * The argument order (slot, imsi, iccid, phoneNumber, carrier) differs from the field
     * declaration order, so callers must match this order.
     */
    public NUSimInfo(int slot_index, String imsi, String iccid, String phoneNumber, String carrier) {
        this.slot_index = slot_index;
        this.imsi = imsi;
        this.iccid = iccid;
        this.phoneNumber = phoneNumber;
        this.carrier = carrier;
    }

    public final String getCarrier() {
        return this.carrier;
    }

    public final String getIccid() {
        return this.iccid;
    }

    public final String getImsi() {
        return this.imsi;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final int getSlot_index() {
        return this.slot_index;
    }

    public final void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public final void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public final void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final void setSlot_index(int slot_index) {
        this.slot_index = slot_index;
    }
}
