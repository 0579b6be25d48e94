/*
 * Keeps a single engine that loads the home page from stored sync settings with no visible
 * container. It acts as its own bridge with empty callbacks, so progress, loading and error
 * reports are dropped. start reads the settings on an I/O thread and loads only when they mark the
 * device as locked. applySettings loads whatever settings it is given, on the main thread. Both
 * paths reuse one engine and run setup before every load.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp

import android.content.Context
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

internal object WebAppManager : WebAppBridge {
        override fun setTitle(title: String?) {

        }

        override fun setProgress(progress: Int) {
        }

        override fun setLoading(loading: Boolean) {
        }

        override fun setErrorCode(code: Int) {
        }

        override fun close() {

        }

    private var engine: WebAppEngine? = null
    /**
     * Taken from the Nuovo instance the first time the object is used, so Nuovo must be set up
     * before any WebAppManager access.
     */
    var context: Context

    init {
        context = Nuovo.instance().context()
    }

    // Loads the home page in the background when the stored settings say the device is locked
    fun start() {
        Single.fromCallable {
            checkSettings(this)

        }.subscribeOn(Schedulers.io())
            .onErrorComplete()
            .subscribe()
    }

    private fun checkSettings(manager: WebAppManager) {
        try {
            // blockingGet waits on the calling thread, which start places on the I/O scheduler.
            val settings = Nuovo.instance().database()!!.syncSettingsDao().getSettings().blockingGet()
            if (settings?.isLocked == true) {
                manager.loadHomePage(settings)
            }
        } catch (e: Exception) {
            AppLogger.e(e, "Ex")
        }
    }

    private fun loadHomePage(settings: SyncSettings?) {
        try {
            if (settings != null) {
                // The engine is created once and kept; later calls reuse it and only repeat setup
                // and load.
                if (engine == null) {
                    engine = WebAppEngine(context)
                }
                engine!!.setup(context)
                engine!!.load(settings.homePageURL(), this)
            }
        } catch (e: Exception) {
            AppLogger.e(e, "Ex")
        }
    }

    fun applySettings(settings: SyncSettings?) {
        // Subscribing on the main thread runs the load there. Unlike start, this path makes no
        // locked check.
        Observable.fromCallable { applySettingsOnMain(this, settings) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnError { e -> AppLogger.e(e, "Ex") }
            .subscribe()
    }

    private fun applySettingsOnMain(manager: WebAppManager, settings: SyncSettings?) {
        try {
            manager.loadHomePage(settings)
        } catch (ignore: Exception) {
        }
    }
}
