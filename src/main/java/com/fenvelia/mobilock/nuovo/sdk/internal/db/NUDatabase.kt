/*
 * Room database that hands out the SDK's DAOs from one shared instance, stored in a file named
 * nuovo.db. getInstance builds it lazily with double-checked locking, allows queries on the main
 * thread, and registers the asset-driven upgrades from AssetMigrationLoader.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class NUDatabase: RoomDatabase() {
    abstract fun phaseLockAnalyticsDao(): PhaseLockAnalyticsDao
    abstract fun phaseLockingSettingsDao(): PhaseLockingSettingsDao
    abstract fun phaseLockAppsDao(): PhaseLockAppsDao
    abstract fun devicePropertiesDao(): DevicePropertiesDao
    abstract fun usedCodesDao(): UsedCodesDao
    abstract fun downloadDao(): NuovoDownloadDao
    abstract fun valtaLorDao(): ValtaLorDao
    abstract fun deviceLocationDao(): DeviceLocationDao
    abstract fun blockedUninstallPackagesDao(): BlockedUninstallPackagesDao
    abstract fun getSamplingLocationDao(): SamplingLocationDao
    abstract fun appConfigDao(): AppConfigDao
    abstract fun valtaLorAnalyticsDao(): ValtaLorAnalyticsDao
    abstract fun syncSettingsDao(): SyncSettingsStore
    abstract fun hiddenAppsDao(): HiddenAppsDao
    abstract fun messageDao(): MessageDao


    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile private var INSTANCE: NUDatabase? = null

        /**
         * The context is used only for the first build; a null context then throws from !!, while
         * later calls ignore the argument.
         */
        fun getInstance(context: Context?): NUDatabase? {
            if (INSTANCE == null) {
                synchronized(NUDatabase::class.java) {
                    if (INSTANCE == null) {
                        // applicationContext keeps the singleton from holding on to a
                        // shorter-lived Activity.
                        INSTANCE = Room.databaseBuilder(context!!.applicationContext, NUDatabase::class.java, "nuovo.db")
                            .allowMainThreadQueries()
                            .addMigrations(*AssetMigrationLoader(context).getMigrations())
                            .build()
                    }
                }
            }
            return INSTANCE
        }
    }
}
