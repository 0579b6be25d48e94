/*
 * Gathers hardware, OS, telephony, SIM and app-version details into two models: DeviceInfo for
 * internal use and NUDeviceInfo for SDK callers. Device wraps a Context and exposes each value as
 * a getter that reads the system again on every access, so nothing is cached between calls.
 * collect and collectExternal each build a new Device and copy its getters, plus DeviceUtils and
 * SimStateHelper results, into their model. collect adds IMSI reconciliation and the app version,
 * while collectExternal adds the SIM list and fields parsed from the stored DeviceProperties row.
 * Both need a non-null Context, because the getters dereference it with !!.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.NUDeviceInfo
import com.fenvelia.mobilock.nuovo.sdk.NUSimInfo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SdkVersions
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.DeviceUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.utils.SimStateHelper
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

object DeviceMetrics {
    /**
     * Holds a nullable Context, but every getter that touches it uses !!, so reading those
     * properties on a Device built with null throws NullPointerException.
     */
    class Device(var mContext: Context?) {

        val platformName: String
            get() = "Android"

        private val telephonyManager: TelephonyManager
            get() = mContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val carrierName: String
            get() = telephonyManager.networkOperatorName

        /**
         * Country comes from the app's resource configuration locale, which can differ from the
         * Locale.getDefault() used by language below.
         */
        val countryCode: String
            get() = mContext!!.resources.configuration.locale.country

        /**
         * Reports the longer screen side so the value does not flip with orientation: bounds of
         * 1080x2400 give 2400 in both portrait and landscape. Android 12 and later read window
         * bounds, and earlier versions read the screen size point. Any Throwable yields 0.
         */
        val deviceHeight: Int
            get() {
                try {
                    if (SdkVersions.isSOrLater()) {
                        val bounds = DeviceUtils.getWindowBounds(mContext!!)
                        val width = bounds.width()
                        val height = bounds.height()
                        val displayHeight = Math.max(width, height)
                        AppLogger.debug("Display height OS 12 & above %d", displayHeight)
                        return displayHeight
                    }
                    val dm = DeviceUtils.getScreenSize(mContext!!)
                    return if (dm.y > dm.x) dm.y else dm.x
                } catch (e: Throwable) {
                }

                return 0
            }

        val deviceMake: String
            get() = Build.MANUFACTURER

        val deviceModel: String
            get() = Build.MODEL

        /**
         * Picks a serial by manufacturer. Samsung returns a system property, LG a slice of the
         * IMEI, and Lenovo a property on tablets or the GSM serial otherwise. Other makers use
         * DeviceUtils.getSerialNumber on Oreo and later, or Build.SERIAL before that.
         */
        val deviceSerialNumber: String?
            get() {
                var serialNumber = Build.UNKNOWN

                if (DeviceUtils.isSamsung()) {
                    return DeviceUtils.getSystemProperty("ril.serialnumber")
                }

                if (DeviceUtils.isLg()) {
                    val imei = DeviceUtils.getImei()
                    // Only a 15-character IMEI is used, and the serial is its six characters at
                    // indexes 8 to 13, so "123456789012345" gives "901234". Any other IMEI leaves
                    // Build.UNKNOWN.
                    if (imei != null && imei.length == 15) {
                        serialNumber = imei.substring(8, 8 + 6)
                    }
                    return serialNumber
                }

                if (DeviceUtils.isLenovo()) {
                    val isTablet = mContext!!.resources.getBoolean(R.bool.isTablet)
                    if (isTablet) {
                        return DeviceUtils.getSystemProperty("ro.lenovosn2")
                    }
                    return DeviceUtils.getGsmSerial()
                }

                if (SdkVersions.isOreoOrLater()) {
                    // A failure here is swallowed and leaves Build.UNKNOWN.
                    try {
                        serialNumber = DeviceUtils.getSerialNumber()
                    } catch (e: Exception) {
                    }

                } else {
                    serialNumber = Build.SERIAL
                }

                return serialNumber

            }

        /**
         * Mirrors deviceHeight but returns the shorter side, so 1080x2400 gives 1080 in any
         * orientation. Errors also give 0.
         */
        val deviceWidth: Int
            get() {
                try {
                    if (SdkVersions.isSOrLater()) {
                        val bounds = DeviceUtils.getWindowBounds(mContext!!)
                        val width = bounds.width()
                        val height = bounds.height()
                        val displayWidth = Math.min(width, height)
                        AppLogger.debug("Display width OS 12 & above %d", displayWidth)
                        return displayWidth
                    }

                    val dm = DeviceUtils.getScreenSize(mContext!!)
                    return if (dm.y > dm.x) dm.x else dm.y

                } catch (e: Throwable) {
                }

                return 0
            }

        /**
         * Lenovo devices report Build.DISPLAY, and all others report Build.ID.
         */
        val firmwareVersion: String
            get() {
                var version = Build.ID
                if (DeviceUtils.isLenovo()) {
                    version = Build.DISPLAY
                }

                return version
            }

        val language: String
            get() = Locale.getDefault().language

        /**
         * Reads this app's own package. If the package manager cannot find it, the error is logged
         * and an empty PackageInfo is returned instead of throwing.
         */
        val packageInfo: PackageInfo
            get() {
                try {
                    val packageManager = mContext!!.packageManager
                    return packageManager.getPackageInfo(mContext!!.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    AppLogger.logError("Trying to find unknown package", e)
                    return PackageInfo()
                }
            }

        val platformVersion: String
            get() = Build.VERSION.RELEASE

        val sdkVersion: Int
            get() = Build.VERSION.SDK_INT

        val timezone: String
            get() = TimeZone.getDefault().id

        /**
         * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
         * without subscribing. Level 37 of scale 100 gives 37.0, and level 150 of scale 200 gives
         * 75.0. When the intent or either extra is missing, 50.0 is returned. This method uses the
         * passed context, not mContext.
         */
        fun getBatteryLevel(context: Context): Float {
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryIntent?.getIntExtra("level", -1) ?: -1
            val scale = batteryIntent?.getIntExtra("scale", -1) ?: -1
            if (level == -1 || scale == -1) {

                return 50.0f

            }

            return level.toFloat() / scale.toFloat() * 100.0f
        }

        val uniqueId: String?
            get() = DeviceUtils.getSecureAndroidId(mContext!!)
    }

    fun collect(context: Context?): DeviceInfo {
        /// Create the device
        val device = Device(context)

        val deviceInfo = DeviceInfo()
        deviceInfo.setDeviceUniqueId(device.uniqueId)
        deviceInfo.setImeiNo(DeviceUtils.getImei())
        deviceInfo.setCarrier(device.carrierName)
        deviceInfo.setMake(device.deviceMake)
        deviceInfo.setModel(device.deviceModel)
        deviceInfo.setOs(device.platformName)
        deviceInfo.setOsVersion(device.platformVersion)
        deviceInfo.setSdkVersion(device.sdkVersion)
        deviceInfo.setScreenWidth(device.deviceWidth)
        deviceInfo.setScreenHeight(device.deviceHeight)
        deviceInfo.setLanguage(device.language)
        // This IMSI is provisional: the try block below replaces it unless that block throws
        // before its own setImsiNo call.
        deviceInfo.setImsiNo(DeviceUtils.getSubscriberId())
        deviceInfo.setIccidNo(DeviceUtils.getSimSerialNumber())
        deviceInfo.setIsTablet(DeviceUtils.isTablet(context!!))
        deviceInfo.setFirmware(device.firmwareVersion)

        // Three serials are stored separately: the manufacturer-specific one from Device, the GSM
        // serial and the plain DeviceUtils serial, so the same value can appear more than once.
        val serialNumber = device.deviceSerialNumber
        val gsmSerialNumber = DeviceUtils.getGsmSerial()
        val buildSerialNumber = DeviceUtils.getSerialNumber()
        deviceInfo.setSerialNumber(serialNumber)
        deviceInfo.setGSMSerialNumber(gsmSerialNumber)
        deviceInfo.setBuildSerialNumber(buildSerialNumber)


        try {
            var subscriberId = DeviceUtils.getSubscriberId()
            // SIM1's IMSI wins when the subscriber id is empty, or when SIM1 has a different
            // non-empty value. The subscriber id is kept only when SIM1 is empty or equal to it.
            // For subscriber id "A" and SIM1 "B" the result is "B", and for "A" with an empty SIM1
            // it stays "A".
            val sim1IMSI = SimStateHelper.sim1IMSI()
            // Priority is to SIM1 IMSI.
            subscriberId = if (TextUtils.isEmpty(subscriberId) || !TextUtils.isEmpty(sim1IMSI) && !TextUtils.equals(subscriberId, sim1IMSI)) sim1IMSI else subscriberId

            deviceInfo.setImsiNo(subscriberId)
            deviceInfo.setImsiNo2(SimStateHelper.sim2IMSI())
            deviceInfo.setIMSIBasedSIMLockSupported(SimStateHelper.isIMSIBasedSIMLockSupported())
            // The ICCID lock flag is set to true without a check, unlike the IMSI flag above,
            // which is queried.
            deviceInfo.setICCCIDBasedSIMLockSupported(true)
            // An exception anywhere in this block keeps the fields set so far and skips the rest.
            deviceInfo.setSimCardInfo(SimStateHelper.getSIMInfo())
        } catch (e: Exception) {
            //ignored
        }


        //grab the app version
        try {
            val packageInfo = device.packageInfo
            if (packageInfo != null) {
                // From Pie the long version code is narrowed with toInt, which keeps only its low
                // 32 bits.
                if (SdkVersions.isPieOrLater()) {
                    try {
                        deviceInfo.setAppVersionCode(packageInfo.longVersionCode.toInt())
                    } catch (e: Exception) {
                    }

                } else {
                    deviceInfo.setAppVersionCode(packageInfo.versionCode)
                }
                deviceInfo.setAppVersionName(packageInfo.versionName)
            }
        } catch (e: Exception) {
            //quiet
        }

        return deviceInfo
    }


    /**
     * Builds the public NUDeviceInfo from mostly the same getters as collect. It leaves out the
     * IMSI reconciliation, SDK version, tablet flag and app version, and adds the SIM list and the
     * stored server properties.
     */
    fun collectExternal(context: Context?): NUDeviceInfo {
        val device = Device(context)

        val deviceInfo = NUDeviceInfo()
        deviceInfo.deviceUniqueId = device.uniqueId
        deviceInfo.imeiNo = DeviceUtils.getImei()
        deviceInfo.carrier = device.carrierName
        deviceInfo.make = device.deviceMake
        deviceInfo.model = device.deviceModel
        deviceInfo.os = device.platformName
        deviceInfo.osVersion = device.platformVersion
        deviceInfo.screenWidth = device.deviceWidth
        deviceInfo.screenHeight = device.deviceHeight
        deviceInfo.language = device.language
        deviceInfo.imsiNo = DeviceUtils.getSubscriberId()
        deviceInfo.iccidNo = DeviceUtils.getSimSerialNumber()
        deviceInfo.firmware = device.firmwareVersion

        val serialNumber = device.deviceSerialNumber
        val gsmSerialNumber = DeviceUtils.getGsmSerial()
        val buildSerialNumber = DeviceUtils.getSerialNumber()
        deviceInfo.serialNumber = serialNumber
        deviceInfo.gsmSerialNumber = gsmSerialNumber
        deviceInfo.buildSerialNumber = buildSerialNumber

        // Each SIM entry is copied into an NUSimInfo, and a null or empty result gives an empty
        // list rather than null.
        val allSimInfo = SimStateHelper.getSIMInfo()
        val simInfoAndroidList = arrayListOf<NUSimInfo>()
        if (allSimInfo != null && allSimInfo.size > 0) {
            allSimInfo.forEach {
                simInfoAndroidList.add(
                        NUSimInfo(
                                it.slot_index, it.imsi, it.iccid,
                                it.phoneNumber, it.carrier
                        )
                )
            }
        }
        deviceInfo.simInfo = simInfoAndroidList

        // Reads the DeviceProperties row on the calling thread. When no row exists or the read
        // fails, deviceId, uuid, metaData and customFields keep their defaults.
        val deviceProperties = DeviceProperties.loadOnSameThread()
        deviceProperties?.let {
            deviceInfo.deviceId = deviceProperties.deviceId
            deviceInfo.uuid = deviceProperties.uuid
            // metaData and customFields are stored as JSON text and turned into maps. A parse
            // failure is logged and leaves only that one map unset.
            if (!TextUtils.isEmpty(deviceProperties.metaData)) {
                try {
                    val metaDataJson = JSONObject(deviceProperties.metaData)
                    metaDataJson?.let {
                        val metaDataMap = DeviceUtils.parseJsonObject(metaDataJson)
                        deviceInfo.metaData = metaDataMap
                    }
                } catch (e: Exception) {
                    AppLogger.error(e, "Exp while creating metada map")
                }
            }

            if (!TextUtils.isEmpty(deviceProperties.customFields)) {
                try {
                    val customFieldsJson = JSONObject(deviceProperties.customFields)
                    customFieldsJson?.let {
                        val customFieldsMap = DeviceUtils.parseJsonObject(customFieldsJson)
                        deviceInfo.customFields = customFieldsMap
                    }
                } catch (e: Exception) {
                    AppLogger.error(e, "Exp while creating custom fields map")
                }
            }
        }

        return deviceInfo
    }
}
