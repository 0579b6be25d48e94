package com.fenvelia.mobilock.nuovo.sdk.internal.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class NUDatabase: RoomDatabase() {
    abstract fun getPhaseLockAppsDao(): PhaseLockAppsDao?
    abstract fun getPhaseLockingSettingsDao(): PhaseLockingSettingsDao?
    abstract fun getPhaseLockAppsDao2(): PhaseLockAppsDao2?
    abstract fun getDevicePropertiesDao(): DevicePropertiesDao?
    abstract fun getUsedCodesDao(): UsedCodesDao
    abstract fun getNuovoDownloadDao(): NuovoDownloadDao
    abstract fun getValtaLorDao(): ValtaLorDao
    abstract fun getDeviceLocationDao(): DeviceLocationDao
    abstract fun getBlockedUninstallPackagesDao(): BlockedUninstallPackagesDao?
    abstract fun getSamplingLocationDao(): SamplingLocationDao
    abstract fun getAppConfigDao(): AppConfigDao
    abstract fun getValtaLorAnalyticsDao(): ValtaLorAnalyticsDao
    abstract fun getSyncSettingsStore(): SyncSettingsStore
    abstract fun getHiddenAppsDao(): HiddenAppsDao
    abstract fun getMessageDao(): MessageDao


    companion object {
        /**
         * Volatile so the unlocked first check only ever sees a fully built instance.
         */
        @Volatile private var INSTANCE: NUDatabase? = null

        /**
         * Context is used only by the call that builds the database; later calls ignore it and may
         * pass null, but a null on the first call throws.
         */
        fun getInstance(context: Context?): NUDatabase? {
            if (INSTANCE == null) {
                synchronized(NUDatabase::class.java) {
                    if (INSTANCE == null) {
                        // The application context is kept so the singleton does not hold on to the
                        // caller's context. Only upgrades from version 7 onward have migrations.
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
