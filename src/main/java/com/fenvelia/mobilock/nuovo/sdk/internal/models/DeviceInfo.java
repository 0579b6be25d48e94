/*
 * Carries the device attributes sent to the server. Each field's JSON key comes from its
 * @SerializedName, so a Java field can be renamed freely, but changing an annotation changes the
 * wire format. Fields start unset (null, 0 or false) and are filled through setters. The two
 * exceptions are sdkVersionName and sdkVersionCode, which have fixed initial values and no
 * setters, so every instance reports them. Getters exist for only seven fields; the rest can only
 * be written from Java and exist to be serialized.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SimStateHelper;

import java.util.List;

/**
 * The device POJO which gives the list of all the details of the device.
 * All the fields added here will be transmitted to the server.
 */
@SuppressWarnings({"WeakerAccess", "unused", "NullableProblems"})
public final class DeviceInfo {

    /**
     * The unique id of the device.
     */
    @SerializedName("device_unique_id")
    private String deviceUniqueId;

    /**
     * The telephone number of the device.
     */
    @SerializedName("phone_no")
    private String phoneNo;

    /**
     * The GCM registration id for the device.
     */
    @SerializedName("gcm_id")
    private String gcmRegistrationId;

    /**
     * The information about the sim cards of the device.
     */
    @SerializedName("sim_info")
    private List<SimStateHelper.SIMInfo> simInfo;


    /**
     * International mobile subscriber identity.
     */
    @SerializedName("imsi_no")
    private String imsiNo;

    // Sent as build_serial_no. It is separate from serialNumber (serial_no) and gsmSerialNumber
    // (gsm_serial_no), and each of the three has its own setter.
    @SerializedName("build_serial_no")
    private String buildSerialNumber;
    @SerializedName("carrier")
    private String carrier;
    @SerializedName("device_firmware")
    private String firmware;
    @SerializedName("gsm_serial_no")
    private String gsmSerialNumber;
    /**
     * Google Services Framework id for the device.
     */
    @SerializedName("gsf_id")
    private String gsf_id;

    // The server reads the JSON key, not this field name, so keep the annotation when renaming. As
    // a primitive it is always serialized and reports false until the setter runs.
    @SerializedName("iccid_based_sim_lock_supported")
    private boolean ICCCIDBasedSIMLockSupported;

    // Same rule as the ICCID flag above: false is sent unless setIMSIBasedSIMLockSupported is
    // called.
    @SerializedName("imsi_based_sim_lock_supported")
    private boolean IMSIBasedSIMLockSupported;

    @SerializedName("iccid_no")
    private String iccidNo;

    /**
     * International mobile equipment identity.
     */
    @SerializedName("imei_no")
    private String imeiNo;

    // A second IMSI value alongside imsiNo, filled only through setImsiNo2.
    @SerializedName("imsi_no2")
    private String imsiNo2;

    // A primitive boolean, so Gson always writes it; a device that never calls the setter reports
    // false.
    @SerializedName("install_from_unknown_source")
    private boolean installFromUnknownSources;

    // current locale
    @SerializedName("locale")
    private String language;

    @SerializedName("make")
    private String make;

    @SerializedName("model")
    private String model;

    @SerializedName("os")
    private String os;

    @SerializedName("os_version")
    private String osVersion;

    // Distinct from sdk_version_name and sdk_version_code below. This one is set at runtime
    // through setSdkVersion, while those two are constants.
    @SerializedName("sdk_version")
    private int sdkVersion;

    @SerializedName("app_version_name")
    private String appVersionName;

    @SerializedName("app_version_code")
    private int appVersionCode;

    // No setter exists, so every request carries this literal; update it together with
    // sdkVersionCode.
    @SerializedName("sdk_version_name")
    private String sdkVersionName = "4.6";

    // Paired with sdkVersionName; both are sent unchanged from every instance.
    @SerializedName("sdk_version_code")
    private int sdkVersionCode = 42;

    // Written only by setRootAccessGiven, whose name differs from the field.
    @SerializedName("root_access_allowed")
    private boolean rootAccessAllowed;

    /**
     * To specify if the device is a tablet.
     */
    @SerializedName("tablet")
    private boolean tablet;

    @SerializedName("serial_no")
    private String serialNumber;

    // Width and height are ints that default to 0, so an unset screen size is sent as 0 rather
    // than omitted.
    @SerializedName("screen_width")
    private int screenWidth;

    @SerializedName("screen_height")
    private int screenHeight;

    @SerializedName("pushy_token")
    private String pushyRegId;

    // Only the ids and the SIM list have getters, because these are the values read back from an
    // instance.
    public final String getDeviceUniqueId() {
        return this.deviceUniqueId;
    }

    public final String getGcmRegistrationId() {
        return this.gcmRegistrationId;
    }

    public final String getGsf_id() {
        return this.gsf_id;
    }

    public final String getImeiNo() {
        return this.imeiNo;
    }

    public final String getPhoneNo() {
        return this.phoneNo;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final List<SimStateHelper.SIMInfo> getSimInfo() {
        return this.simInfo;
    }

    public final void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public final void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public final void setBuildSerialNumber(String buildSerialNumber) {
        this.buildSerialNumber = buildSerialNumber;
    }

    public final void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public final void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public final void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    // Writes gsmSerialNumber despite the differently cased setter name.
    public final void setGSMSerialNumber(String gsmSerialNumber) {
        this.gsmSerialNumber = gsmSerialNumber;
    }

    // setGcmRegId writes gcmRegistrationId, which is sent as gcm_id.
    public final void setGcmRegId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    public final void setGsf_id(String gsfId) {
        this.gsf_id = gsfId;
    }

    public final void setICCCIDBasedSIMLockSupported(boolean supported) {
        this.ICCCIDBasedSIMLockSupported = supported;
    }

    public final void setIMSIBasedSIMLockSupported(boolean supported) {
        this.IMSIBasedSIMLockSupported = supported;
    }

    public final void setIccidNo(String iccidNo) {
        this.iccidNo = iccidNo;
    }

    public final void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public final void setImsiNo(String imsiNo) {
        this.imsiNo = imsiNo;
    }

    public final void setImsiNo2(String imsiNo2) {
        this.imsiNo2 = imsiNo2;
    }

    public final void setInstallFromUnknownSources(boolean installFromUnknownSources) {
        this.installFromUnknownSources = installFromUnknownSources;
    }

    // setIsTablet writes tablet; a device that never calls it reports false.
    public final void setIsTablet(boolean tablet) {
        this.tablet = tablet;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setMake(String make) {
        this.make = make;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final void setOs(String os) {
        this.os = os;
    }

    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public final void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public final void setPushyRegId(String pushyRegId) {
        this.pushyRegId = pushyRegId;
    }

    public final void setRootAccessGiven(boolean rootAccessAllowed) {
        this.rootAccessAllowed = rootAccessAllowed;
    }

    public final void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public final void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public final void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    // setSimCardInfo and setSimInfo both write the same simInfo field, so whichever runs last
    // wins.
    public final void setSimCardInfo(List<SimStateHelper.SIMInfo> simInfo) {
        this.simInfo = simInfo;
    }

    public final void setSimInfo(List<SimStateHelper.SIMInfo> simInfo) {
        this.simInfo = simInfo;
    }
}
