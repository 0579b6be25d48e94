/*
 * Runs a subclass's runAction once an Rx Completable completes. Any Exception it throws goes to
 * onError, just like an upstream error, and onError only logs the error text.
 */
package app.core

import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger

abstract class ActionObserver : CompletableObserver {
    abstract fun runAction()

    override fun onSubscribe(d: Disposable) {

    }

    override fun onError(e: Throwable) {
        AppLogger.errorMessage("RxRunner exp = %s", e.toString())
    }

    override fun onComplete() {
        try {
            runAction()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
