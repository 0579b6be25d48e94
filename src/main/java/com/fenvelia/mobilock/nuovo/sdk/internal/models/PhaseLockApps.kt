/*
 * A Room entity for phase_lock_apps, with a unique index on package_name, filled from JSON by
 * Gson. store reconciles an incoming list with the stored rows by package name. An empty input
 * deletes everything, and an empty table inserts every input row. Otherwise, stored packages
 * missing from the input are deleted and input packages not yet stored are inserted. Packages
 * present in both keep their stored row unchanged, including its phase number. Read helpers turn
 * database errors into empty lists or null.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import java.sql.SQLException

/**
 * Model class to store the phase lock apps details
 */
@Entity(tableName = "phase_lock_apps",
    indices = [Index(
        value = [PhaseLockApps.PACKAGE_NAME],
        unique = true) ])
class PhaseLockApps() {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    var mId: Long = 0

    /**
     * Stays at -1 unless Gson or Room sets it. getAppsByPhase matches on this value.
     */
    @SerializedName("phase")
    @ColumnInfo(name = PHASE)
    var mPhase: Int = -1

    /**
     * This is the reconciliation key in store. The input path dereferences it with !!, so each
     * incoming app is expected to have a package name.
     */
    @SerializedName(PACKAGE_NAME)
    @ColumnInfo(name = PACKAGE_NAME)
    var mAppPackageName: String? = null

    @ColumnInfo(name = EXTRA_FIELD_1)
    var mExtraField1: String? = null

    val packageName: String?
        get() = mAppPackageName

    val phaseLevel: Int
        get() = mPhase

    companion object {
        const val PACKAGE_NAME = "package_name"
        const val PHASE = "phase_number"
        const val EXTRA_FIELD_1 = "extra_field_one"
        const val ID = "id"

        /**
         * Only SQLException falls through to the empty list; other exceptions propagate.
         */
        fun getAll(): List<PhaseLockApps> {
            try {
                return Nuovo.instance().database()!!.phaseLockAppsDao().getAllApps()
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            return ArrayList()
        }

        fun store(apps: List<PhaseLockApps>) {
            if (apps.isEmpty()) {
                deleteAll()
            } else {
                // The stored-names list excludes rows whose package name is null (see
                // allAsStringList), so those rows never take part in the diff.
                val allStoredAppPackageNames = allAsStringList()
                val appList = convertToStringList(apps)
                // When nothing is stored there is nothing to remove, so every input row is
                // inserted without computing a delta.
                if (allStoredAppPackageNames.isEmpty()) {
                    savePackagesInDb(apps)
                } else {
                    calculateDeltaForApps(appList, allStoredAppPackageNames, apps)
                }
            }
        }

        fun allAsStringList(): List<String> =
            try {
                // filterNotNull drops null rows, and mapNotNull then drops rows without a package
                // name.
                Nuovo.instance().database()!!.phaseLockAppsDao().getAllApps().filterNotNull().mapNotNull { it.packageName }
            } catch (e: SQLException) {
                e.printStackTrace()
                ArrayList()
            }

        fun convertToStringList(appList: List<PhaseLockApps>?): List<String> {
            val packageNamesList = ArrayList<String>()
            try {
                // A null package name throws at !!, and the catch keeps the names collected so
                // far. Example: names [a, null, c] yield [a].
                appList
                    ?.takeIf { it.isNotEmpty() }
                    ?.forEach { packageNamesList.add(it.packageName!!) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return packageNamesList
        }

        private fun savePackagesInDb(phaseLockAppsList: List<PhaseLockApps>) {
            phaseLockAppsList.forEach(::save)
        }

        private fun calculateDeltaForApps(appList: List<String>,
            allStoredAppPackageNames: List<String>,
            phaseLockAppsList: List<PhaseLockApps>) {
            // If the input repeats a package, the later element overwrites the earlier one. Only
            // that later element can be saved.
            val appPackageAndValue = HashMap<String, PhaseLockApps>()
            phaseLockAppsList.forEach { appPackageAndValue[it.packageName!!] = it }

            // The sets remove duplicate names before the differences are taken.
            val newAppsFromSpark = HashSet(appList)
            val existingAppsInDb = HashSet(allStoredAppPackageNames)

            deleteRemovedPackagesFromDb(newAppsFromSpark, existingAppsInDb)
            saveNewlyAddedPackages(appPackageAndValue, newAppsFromSpark, existingAppsInDb)
        }

        /**
         * This method save the newly added packages against the wrapper class [PhaseLockApps]
         *
         * **delta** = **in updatedList - in storedList**
         */
        private fun saveNewlyAddedPackages(appPackageAndValue: Map<String, PhaseLockApps>, newAppsFromSpark: Set<String>, existingAppsInDb: Set<String>) {
            // Example: input {a, b, c} with stored {b, d} inserts a and c. The delete step removes
            // d, and b is left untouched.
            val deltaAppsList = newAppsFromSpark.subtract(existingAppsInDb)
            if (deltaAppsList.isNotEmpty()) {
                deltaAppsList.forEach {
                    save(appPackageAndValue[it])
                }
            }
        }

        /**
         * This method delete the removed packages against the wrapper class [PhaseLockApps]
         *
         * **delta** = **in storedList - in updatedList**
         */
        private fun deleteRemovedPackagesFromDb(newAppsFromSpark: Set<String>, existingAppsInSFromSpark: Set<String>) {
            val deletedPackagesList = existingAppsInSFromSpark.subtract(newAppsFromSpark)
            if (deletedPackagesList.isNotEmpty()) {
                deletedPackagesList.forEach {
                    deleteByPackageName(it)
                }
            }
        }

        /**
         * Exceptions, including a rejected duplicate or a null argument reaching the DAO, are
         * logged and swallowed.
         */
        @Synchronized
        fun save(phaseLockApps: PhaseLockApps?) {
            try {
                Nuovo.instance().database()!!.phaseLockAppsDao().insertApp(phaseLockApps)
            } catch (e: Exception) {
                AppLogger.Companion.w("Exception while storing the PhaseLockApps")
            }
        }

        /**
         * Only SQLException is caught here; any other exception reaches the caller.
         */
        fun delete(phaseLockApps: PhaseLockApps?) {
            if (phaseLockApps != null) {
                try {
                    Nuovo.instance().database()!!.phaseLockAppsDao().deleteAppById(phaseLockApps.mId)
                } catch (e: SQLException) {
                    AppLogger.Companion.e(e, "exp")
                }
            }
        }

        fun deleteByPackageName(packageName: String) {
            // A lookup followed by a delete by id. An unknown package is a no-op.
            findByPackage(packageName)?.let(::delete)
        }

        fun findByPackage(packageName: String?): PhaseLockApps? {
            packageName ?: return null
            return try {
                Nuovo.instance().database()!!.phaseLockAppsDao().getAppByPackageName(packageName)
            } catch (exp: Exception) {
                AppLogger.Companion.e(exp, "Not found or exp")
                null
            }
        }

        fun deleteAll() {
            try {
                Nuovo.instance().database()!!.phaseLockAppsDao().deleteAllApps()
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

        /**
         * A DAO exception becomes null, and the elvis operator turns either null into an empty
         * list.
         */
        fun getAppsByPhase(phaseNumber: Int): List<PhaseLockApps> =
            try {
                Nuovo.instance().database()!!.phaseLockAppsDao().getAppsByPhase(phaseNumber)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: ArrayList()
    }
}
