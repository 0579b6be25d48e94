package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.telephony.SubscriptionInfo
import android.text.TextUtils
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.google.gson.annotations.SerializedName

/**
 * Reads the inserted SIM cards slot by slot (slot 0 is SIM1, slot 1 is SIM2) and decides whether
 * the SIM-swap rule has to lock the device.
 */
object SimStateHelper {

    class SIMInfo(
        @SerializedName("slot_index")
        var slot_index: Int,
        @SerializedName("imsi")
        var imsi: String?,
        @SerializedName("iccid")
        var iccid: String?,
        @SerializedName("phone_number")
        var phoneNumber: String?,
        @SerializedName("carrier")
        var carrier: String?
    )

    fun sim1IMSI(): String? = imsiForSlot(0)

    fun sim2IMSI(): String? = imsiForSlot(1)

    fun getSIM1DisplayInfo(): String? = sim1IMSI()

    fun getSIM2DisplayInfo(): String? = sim2IMSI()

    /**
     * The IMSI can be read only with READ_PHONE_STATE and the rights the platform asks for it
     * (device owner from Q on). Without them SIM-swap locking by IMSI cannot work.
     */
    fun isIMSIBasedSIMLockSupported(): Boolean {
        return !TextUtils.isEmpty(sim1IMSI()) || !TextUtils.isEmpty(sim2IMSI())
    }

    fun isSimInsertedInDevice(): Boolean {
        val subscriptions = activeSubscriptions()
        if (subscriptions.isNotEmpty()) {
            return true
        }
        return DeviceUtils.isSimReady()
    }

    /**
     * The device has to be locked when SIMs with a readable IMSI are inserted and none of them is
     * one of the IMSIs mapped to this device. Without a readable IMSI nothing is decided.
     */
    fun shouldLockDevice(mappedImsiNumbers: List<String>): Boolean {
        val insertedImsis = getSIMInfo()
                .mapNotNull { it.imsi }
                .filter { !TextUtils.isEmpty(it) }
        if (insertedImsis.isEmpty()) {
            AppLogger.i("simstate : no readable IMSI on the inserted SIMs")
            return false
        }
        return insertedImsis.none { imsi -> mappedImsiNumbers.any { TextUtils.equals(it.trim(), imsi) } }
    }

    fun getSIMInfo(): List<SIMInfo> {
        val simInfoList = ArrayList<SIMInfo>()
        val subscriptions = activeSubscriptions()
        if (subscriptions.isEmpty()) {
            // No subscription list: fall back to the default SIM in slot 0
            val imsi = DeviceUtils.getSubscriberId()
            if (!TextUtils.isEmpty(imsi)) {
                val telephonyManager = DeviceUtils.getTelephonyManager()
                simInfoList.add(SIMInfo(0, imsi, DeviceUtils.getSimSerialNumber(),
                        readSafely { telephonyManager?.line1Number },
                        telephonyManager?.networkOperatorName))
            }
            return simInfoList
        }
        subscriptions.forEach { info ->
            simInfoList.add(SIMInfo(info.simSlotIndex, imsiForSubscription(info.subscriptionId),
                    readSafely { info.iccId }, readSafely { info.number },
                    info.carrierName?.toString()))
        }
        return simInfoList
    }

    private fun imsiForSlot(slotIndex: Int): String? {
        val subscriptions = activeSubscriptions()
        if (subscriptions.isEmpty()) {
            return if (slotIndex == 0) DeviceUtils.getSubscriberId() else null
        }
        val info = subscriptions.firstOrNull { it.simSlotIndex == slotIndex } ?: return null
        return imsiForSubscription(info.subscriptionId)
    }

    private fun imsiForSubscription(subscriptionId: Int): String? {
        if (!PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName)) {
            return null
        }
        return readSafely {
            DeviceUtils.getTelephonyManager()?.createForSubscriptionId(subscriptionId)?.subscriberId
        }
    }

    private fun activeSubscriptions(): List<SubscriptionInfo> {
        if (!PermissionUtils.isPermissionGranted(PermissionUtils.Permission.READ_PHONE_STATE.manifestName)) {
            return emptyList()
        }
        return try {
            DeviceUtils.getSubscriptionManager().activeSubscriptionInfoList ?: emptyList()
        } catch (e: Exception) {
            AppLogger.e(e, "simstate : unable to read the active subscriptions")
            emptyList()
        }
    }

    private fun readSafely(read: () -> String?): String? {
        return try {
            read()
        } catch (e: Exception) {
            null
        }
    }
}
