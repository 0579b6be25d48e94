/*
 * Runs broadcast work off the main thread. onReceive wraps the subclass's onRunAsync in an RxJava
 * Single on the io scheduler, logs any error and then discards both the result and the error,
 * returning as soon as it has subscribed. Subclasses combine retryCount, shouldRetry and
 * MAX_RETRIES to run their own retry loops.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

abstract class AsyncAlarmReceiver: BroadcastReceiver() {
    companion object Defaults {
        const val MAX_RETRIES= 3
        private fun ignoreError(ignored: Throwable) {}
        private fun ignoreResult(ignored: Any?) {}

        private fun logError(e: Throwable) {
            AppLogger.error(e, "EXP")
        }
    }

    protected var retryCount: Int = 0

    override fun onReceive(context: Context, intent: Intent) {
        Single.fromCallable { onRunAsync(context, intent) }
            .doOnError(Defaults::logError)
            .subscribeOn(Schedulers.io())
            .subscribe(Defaults::ignoreResult, Defaults::ignoreError)
    }

    /**
     * True for an HTTP status outside 400–499 (503 gives true, 404 gives false) or for an
     * IOException. Callers pass -1 when there is no status, so only the exception decides.
     */
    protected fun shouldRetry(requestCode: Int, ex: Exception?): Boolean =
        if((requestCode != -1 && (requestCode < 400 || requestCode > 499)) ||
            (ex != null && ex is IOException)) {
            true
        } else false

    /**
     * Like [onReceive] this method is called when an intent is received, but it
     * executes on the [Schedulers.io] scheduler.
     */
    abstract fun onRunAsync(context: Context, intent: Intent)
}
