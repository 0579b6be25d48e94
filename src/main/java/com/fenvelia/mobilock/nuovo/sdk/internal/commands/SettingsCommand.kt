package com.fenvelia.mobilock.nuovo.sdk.internal.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.managers.SyncSettingsManager
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import app.checkin.DeviceStateManager
import app.result.SyncSettingsResult

class SettingsCommand : CommandHandler {

    override fun handleBundle(context: Context?, data: Bundle, jobType: String?) {
        var settingJson: String? = null
        //Process the Push Data
        try {
            //Get the Settings Json
            settingJson = data.getString("settings")
        } catch (e: Exception) {
        } finally {
            // Runs even if reading the extra threw; settings are then null, which leads to
            // housekeeping.
            applySettings(settingJson)

        }
    }

    override fun handleIntent(context: Context?, data: Intent, jobType: String?) {
        var jsonSettings: String? = null
        //Process the Push Data
        try {
            //Get the Settings Json
            jsonSettings = data.getStringExtra("settings")
        } catch (e: Exception) {
        } finally {
            applySettings(jsonSettings)
        }
    }

    /**
     * Exceptions here are not caught, so they reach the dispatcher and skip the acknowledgement.
     */
    private fun applySettings(jsonSettings: String?) {
        //If Settings are not null
        if (jsonSettings != null) {

            AppLogger.logger.info("Received Settings Push with Body")
            //Parsing the JsonData to POJO
            val syncSettings = Gson().fromJson(jsonSettings, SyncSettings::class.java)

            //Get the Existing Setting
            val existingSettingSingle = Nuovo.instance().database()!!
                .syncSettingsDao()
                .loadSettings()
                .blockingGet()

            //If Older Setting exists, set the same Id
            if (existingSettingSingle != null)
                // Reuses the stored row's id so the insert targets the same row.
                syncSettings.id = existingSettingSingle.id

            //Add the Downloaded Settings to Database
            AppLogger.logger.info("Parsed Settings, Inserting the data")
            Nuovo.instance().database()!!.syncSettingsDao().insert(syncSettings)

            //Prepare the settings and save them
            val finalSettings = SyncSettingsManager.beforeSync(syncSettings)
            SyncSettings.save(finalSettings)

            //Post to the Event Listener
            AppLogger.logger.info("Posting the Event")
            DeviceStateManager.onEventMainThread(SyncSettingsResult(finalSettings))

            //Apply the synced settings
            SyncSettingsManager.apply(finalSettings)

        } else {
            //Do housekeeping
            DeviceStateManager.scheduleHouseKeeping()
        }
    }
}
