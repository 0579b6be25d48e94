/*
 * Reports a download or install state for one package to the backend in the background, without
 * blocking or notifying the caller. reportDownloadStatus builds one timestamped model, wraps it in
 * a main model and hands it to syncDownloadStatus on the RxJava IO scheduler. Any failure there is
 * only logged or swallowed.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DownloadingAcknowledgementMainModel
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DownloadingAcknowledgementModel

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

object DownloadStatusReporter {

    /**
     * Each constant carries the exact status string sent to the server, and getLabel returns it
     * unchanged, so DOWNLOAD_INSTALLED is sent as "installed".
     */
    enum class DownloadState(val status: String) {
        DOWNLOAD_STARTED("download_started"),
        DOWNLOAD_COMPLETED("download_completed"),
        DOWNLOAD_FAILED("download_failed"),
        DOWNLOAD_INSTALLED("installed"),
        PROMPTED_FOR_INSTALL("prompted_for_install");

        fun getLabel(): String = status
    }

    fun reportDownloadStatus(packageName: String?, version: String?, downloadState: DownloadState) {
        AppLogger.logger.log(">>sendDownloadStatusLog---->${downloadState.getLabel()}")
        val models = ArrayList<DownloadingAcknowledgementModel>()

        val model = DownloadingAcknowledgementModel()
        model.packageName = packageName
        model.version = version
        // The timestamp is taken when this method runs, in epoch milliseconds, not when the state
        // change itself happened.
        model.dateTime = System.currentTimeMillis()
        model.status = downloadState.getLabel()

        models.add(model)
        if (models.isNotEmpty()) {
            AppLogger.logger.log(">>sendDownloadStatusLog calling api")
            val callModel = DownloadingAcknowledgementMainModel()
            callModel.models = models
            // The call returns at once. onErrorComplete turns any error, including the one from !!
            // on the null result, into plain completion, so subscribe() needs no error handler.
            Single.fromCallable { syncDownloadStatus(callModel)!! }
                .subscribeOn(Schedulers.io())
                .onErrorComplete()
                .subscribe()
        }
    }

    // Returns null, so the Single ends in an error that onErrorComplete swallows
    private fun syncDownloadStatus(callModel: DownloadingAcknowledgementMainModel): Any? {
        try {
            // The response is ignored. A null call or any exception from execute is caught below
            // and only logged.
            val httpCall = Nuovo.instance().api().sendDownloadAckStatus(callModel)
            httpCall!!.execute()
        } catch (e: Exception) {
            AppLogger.logger.log("Exception Download status sync failed $e")
        }
        return null
    }
}
