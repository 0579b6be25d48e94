package com.fenvelia.mobilock.nuovo.sdk.internal.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.component.NuovoDeviceAdmin
import com.fenvelia.mobilock.nuovo.sdk.internal.policy.DevicePolicyController

enum class AdminHelper {
    INSTANCE;

    companion object {

        /**
         * Get the admin component for the application.
         */
        fun getAdminComponent(): ComponentName {
            return ComponentName(Nuovo.instance().context(), NuovoDeviceAdmin::class.java)
        }

        /**
         * Whether admin is active
         */
        fun isAdminActive(): Boolean {
            return try {
                // Any failure, including a null policy manager hitting the !!, reports the admin
                // as inactive instead of throwing.
                DeviceUtils.getDevicePolicyManager()!!.isAdminActive(getAdminComponent())
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Remove device/profile admin
         */
        fun removeDeviceAdmin() {
            try {
                // Device ownership is cleared before the admin is removed, since an owner's
                // admin cannot be removed; any failure is logged.
                DevicePolicyController.clearDeviceOwner()
                DeviceUtils.getDevicePolicyManager()!!.removeActiveAdmin(getAdminComponent())
            } catch (e: Exception) {
                AppLogger.logError("EMM : Getting exception while removing device admin %s", e)
            }
        }

        /**
         * Whether device owner
         */
        fun isDeviceOwner(): Boolean {
            val dpm: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
            // The device-owner query needs API 18, so older releases always report false.
            if (SdkVersions.isJellyBeanMr2OrLater()) {
                return try {
                    dpm!!.isDeviceOwnerApp(Nuovo.instance().context().packageName)
                } catch (e: Exception) {
                    false
                }
            }

            return false
        }

        /**
         * Whether profile owner
         */
        fun isProfileOwner(): Boolean {
            val dpm: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
            // The profile-owner query needs API 21, so older releases always report false.
            if (SdkVersions.isLollipopOrLater()) {
                return try {
                    dpm!!.isProfileOwnerApp(Nuovo.instance().context().packageName)
                } catch (e: Exception) {
                    false
                }
            }

            return false
        }

        /**
         * Are we running as device or profile owner
         */
        fun isDeviceOrProfileOwner(): Boolean {
            // The profile-owner check runs only when the app is not device owner.
            return isDeviceOwner() || isProfileOwner()
        }

        /**
         * Whether the admin is neither device nor profile owner, so owner-only actions are barred
         */
        fun isAdminRestricted(): Boolean {
            return !isDeviceOrProfileOwner()
        }

        /**
         * Whether is permitted to pin in app to the screen
         */
        fun isLockTaskPermitted(): Boolean {
            val dpm: DevicePolicyManager? = DeviceUtils.getDevicePolicyManager()
            // Unlike the owner checks there is no version gate; any exception is logged and
            // reported as not permitted.
            try {
                return dpm!!.isLockTaskPermitted(Nuovo.instance().context().packageName)
            } catch (e: java.lang.Exception) {
                AppLogger.logError("EMM : Getting exception while check isLockTaskPermittedForSelf %s", e)
            }
            return false
        }
    }
}
