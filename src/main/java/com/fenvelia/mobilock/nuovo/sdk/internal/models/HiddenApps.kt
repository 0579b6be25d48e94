/*
 * Represents a hidden package together with its policy type and wraps the hiddenAppsDao calls for
 * it. Each companion method catches any Exception, logs a warning and falls back to an empty list,
 * null or no change, so database exceptions do not reach callers.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

/**
 * policyType defaults to AGENT_POLICY, and because both parameters have defaults the class also
 * gets a no-argument constructor.
 */
class HiddenApps(@JvmField var packageName: String = "",
                 @JvmField var policyType: Int = HiddenApps.PolicyType.AGENT_POLICY) {

    /**
     * Column names for packageName and policyType.
     */
    internal interface Columns {
        companion object {
            internal const val PACKAGE_NAME = "package_name"
            internal const val POLICY_TYPE = "policy_type"
        }
    }

    /**
     * Agent and BYOD entries are told apart by these values, which getAllHiddenAppsByType passes
     * to the DAO.
     */
    internal interface PolicyType {
        companion object {
            const val AGENT_POLICY = 1
            const val BYOD_POLICY = 2
        }
    }

    companion object {

        fun deleteAll() {
            try {
                Nuovo.instance().database()!!.hiddenAppsDao().deleteAll()
            } catch (e: Exception) {
                AppLogger.warn("Exception while clear HiddenApps table")
            }

        }

        fun allHiddenApps(): List<HiddenApps> {
            try {
                return Nuovo.instance().database()!!.hiddenAppsDao().getAll()
            } catch (e: Exception) {
                AppLogger.warn("Exception while load all the HiddenApps")
            }

            return emptyList()
        }

        /**
         * A null packageName fails the !! inside the try, so it is logged and null is returned,
         * the same as for a database error.
         */
        fun get(packageName: String?): HiddenApps? {
            try {
                return Nuovo.instance().database()!!.hiddenAppsDao().getByPackageName(packageName!!)

            } catch (e: Exception) {
                AppLogger.warn("Exception while getting the HiddenApps")
            }

            return null
        }

        fun getAllHiddenAppsByType(policyType: Int): List<HiddenApps> {
            try {
                return Nuovo.instance().database()!!.hiddenAppsDao().getWithLimit(policyType)
            } catch (e: Exception) {
                AppLogger.warn("Exception while laod all by type the HiddenApps")
            }

            return emptyList()
        }

        fun saveHiddenApp(details: HiddenApps) {
            try {
                Nuovo.instance().database()!!.hiddenAppsDao().insert(details)
            } catch (e: Exception) {
                AppLogger.warn("Exception while save the HiddenApps")
            }

        }

        /**
         * As in get, a null packageName is logged and nothing is deleted.
         */
        fun remove(packageName: String?) {
            try {
                Nuovo.instance().database()!!.hiddenAppsDao().deleteByPackageName(packageName!!)
            } catch (e: Exception) {
                AppLogger.warn("Exception while delete the HiddenApps")
            }

        }
    }
}
