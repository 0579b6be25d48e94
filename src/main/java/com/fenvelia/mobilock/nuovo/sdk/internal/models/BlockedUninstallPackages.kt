/*
 * Stores package names in a table of blocked-uninstall entries and wraps its DAO with static
 * helpers. Every helper reaches the DAO through the SDK database with !!, so a missing database
 * throws. That error escapes the helpers that catch only SQLException but not findByPackage or
 * save, which catch any Exception. save looks up an existing row by package name first, so
 * repeated saves of one package reuse that row's id.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.sql.SQLException

class BlockedUninstallPackages(packageName: String?) {

    @JvmField
    var mId: Long = 0

    @JvmField
    var mPackageName: String? = packageName

    fun getId(): Long {
        return mId
    }

    fun getPackageName(): String? {
        return mPackageName
    }

    fun setId(id: Long) {
        mId = id
    }

    fun setPackageName(packageName: String) {
        mPackageName = packageName
    }

    interface Columns {
        companion object {
            const val ID = "id"
            const val PACKAGE_NAME = "package_name"
        }
    }

    companion object {
        /**
         * Returns an empty list rather than null when the query fails with SQLException.
         */
        fun all(): List<BlockedUninstallPackages> {
            var arrayList: List<BlockedUninstallPackages>? = null
            try {
                arrayList = Nuovo.instance().database()!!.blockedUninstallPackagesDao().getAll()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return arrayList ?: ArrayList()
        }

        fun deleteByPackageName(packageName: String?) {
            val blockedUninstallPackages = findByPackage(packageName)
            if (blockedUninstallPackages != null) {
                delete(blockedUninstallPackages)
            }
        }

        fun delete(blockedUninstallPackages: BlockedUninstallPackages) {
            try {
                Nuovo.instance().database()!!.blockedUninstallPackagesDao().delete(blockedUninstallPackages)
            } catch (e: SQLException) {
                AppLogger.error(e, "exp")
            }

        }

        fun deleteAll() {
            try {
                Nuovo.instance().database()!!.blockedUninstallPackagesDao().deleteAll()
            } catch (e: SQLException) {
                e.printStackTrace()
            }

        }

        /**
         * A null package name and any exception from the lookup both give null, so callers cannot
         * tell a missing row from a failed lookup.
         */
        fun findByPackage(packageName: String?): BlockedUninstallPackages? {
            var blockedUninstallPackages: BlockedUninstallPackages?
            if (packageName != null) {
                try {
                    return Nuovo.instance().database()!!.blockedUninstallPackagesDao().findByPackage(packageName)
                } catch (e: Exception) {
                    AppLogger.error(e, "Not found or exp")
                    blockedUninstallPackages = null
                }

            } else blockedUninstallPackages = null

            return blockedUninstallPackages
        }


        /**
         * Copies the id of an existing row with the same package name onto the argument before
         * inserting, so the insert uses that row's id instead of the argument's own mId. Any
         * exception is logged and dropped, and a null argument is passed to insert as it is.
         */
        @Synchronized
        fun save(apps: BlockedUninstallPackages?) {
            try {
                val appRepo = findByPackage(apps?.mPackageName)
                if (appRepo != null) {
                    apps?.mId = appRepo.mId
                }
                Nuovo.instance().database()!!.blockedUninstallPackagesDao().insert(apps)
            } catch (ex: Exception) {
                AppLogger.warn("Exception while storing the BlockedUninstallPackages")
            }
        }

        /**
         * Each stored row must have a non-null package name; otherwise the !! throws
         * NullPointerException, which the SQLException catch does not stop.
         */
        fun allAsStringList(): List<String> {
            val stringList = ArrayList<String>()
            try {
                val blockedUninstallPackagesList = Nuovo.instance().database()!!.blockedUninstallPackagesDao().getAll()

                for (element in blockedUninstallPackagesList) {
                    stringList.add(element.getPackageName()!!)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            return stringList
        }
    }
}
