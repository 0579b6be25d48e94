/*
 * Gives background jobs a common base on the work library: subclasses supply runTask and may
 * override the onStart, onStop and shouldRun hooks, and shared helpers send log lines to AppLogger
 * and run Retrofit calls synchronously on the worker thread.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import retrofit2.Call
import retrofit2.Response
import retrofit2.adapter.rxjava.HttpException
import java.io.IOException

abstract class AbstractWork(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Read from the Nuovo singleton on every access, not from the context given to the
     * constructor.
     */
    protected val context: Context
        get() = Nuovo.INSTANCE.context()

    protected open fun onStop() {
        // No-op by default
    }

    protected open fun onStart() {
        // No-op by default
    }

    protected open fun shouldRun(): Boolean {
        return true
    }

    protected fun logException(t: Throwable, message: String) {
        AppLogger.logger.e(t, message)
    }

    protected fun logInfo(message: String, vararg args: Any) {
        AppLogger.logger.i(message, *args)
    }

    protected fun logDebug(message: String, vararg args: Any) {
        AppLogger.logger.d(message, *args)
    }

    protected abstract fun runTask(): Result?

    @Throws(IOException::class)
    protected fun <T> executeCall(call: Call<T>): Response<T> {
        return call.execute()
    }

    @Throws(IOException::class, HttpException::class)
    protected fun <T> executeForBody(call: Call<T>): T {
        val response = call.execute()

        // Any status outside 200..299, such as 404, is raised as an HttpException holding the
        // response instead of returning a body.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }

        return response.body()!!
    }
}
