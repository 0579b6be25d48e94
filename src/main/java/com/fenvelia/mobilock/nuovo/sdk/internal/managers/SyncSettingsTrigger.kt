package com.fenvelia.mobilock.nuovo.sdk.internal.managers

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Trigger to decide whether we need to lock or unlock
 * based on the LOCK_ON_SIM_SWAP flag for every change of SyncSettings
 *
 * If there are duplicate requests coming from DB notifications we
 * are going to ignore them and act only on the last change
 */
object SyncSettingsTrigger {
    private val syncRequests: PublishSubject<String> = PublishSubject.create()

    init {
        // Debounce collapses a burst of requests into one check. For example, calls at 0, 100 and
        // 250 ms give one check at about 550 ms.
        syncRequests
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(createDebounceObserver())
    }

    /**
     * Each debounced event starts a new subscription, handled by a new SimSwapCheckObserver on the
     * io scheduler.
     */
    private fun runSimSwapCheck(trigger: SyncSettingsTrigger) {
        val database = Nuovo.instance().database()!!
        database.syncSettingsDao()
                .getSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(SimSwapCheckObserver())
    }

    private fun createDebounceObserver(): Observer<String> {
        return object : Observer<String> {

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: String) {
                runSimSwapCheck(this@SyncSettingsTrigger)
            }

            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }
        }
    }

    /**
     * Call whenever there is a change in database
     * pushes it to PublishSubject to
     * handle only last change when there are more requests
     */
    fun requestSync() {
        // Only the emission matters; the observer never reads the emitted value.
        syncRequests.onNext("")
    }
}
