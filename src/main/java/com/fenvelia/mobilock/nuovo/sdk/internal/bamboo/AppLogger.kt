package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo

import android.util.Log
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree.BaseTree
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Logging facade over the planted trees. Kotlin calls AppLogger.x(...) (the companion), Java calls
 * AppLogger.logger.x(...) or AppLogger.INSTANCE.x(...); all reach the same single instance.
 * Every public method calls prepare, which calls dispatch, which calls the tree: BaseTree takes the
 * caller's class from stack frame 6, so this depth must stay as it is.
 */
open class AppLogger protected constructor() {

    companion object : AppLogger() {
        @JvmField
        val logger: AppLogger = this

        @JvmField
        val INSTANCE: AppLogger = this
    }

    private val trees = CopyOnWriteArrayList<BaseTree>()

    @Volatile
    private var prefix = ""

    fun plant(tree: BaseTree?) {
        if (tree != null && !trees.contains(tree)) {
            trees.add(tree)
        }
    }

    fun setPrefix(prefix: String?) {
        this.prefix = prefix ?: ""
    }

    // Debug
    fun d(message: String?, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)
    fun d(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)
    fun debug(message: String?, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)
    fun debug(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)
    fun logDebug(message: String?, vararg args: Any?) = prepare(Log.DEBUG, null, message, args)
    fun logDebug(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)
    fun logDebugException(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.DEBUG, t, message, args)

    // Info
    fun i(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
    fun i(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.INFO, t, message, args)
    fun c(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
    fun info(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
    fun info(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.INFO, t, message, args)
    fun log(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
    fun log(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.INFO, t, message, args)
    fun logInfo(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)
    fun logMessage(message: String?, vararg args: Any?) = prepare(Log.INFO, null, message, args)

    // Warn
    fun w(message: String?, vararg args: Any?) = prepare(Log.WARN, null, message, args)
    fun w(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.WARN, t, message, args)
    fun warn(message: String?, vararg args: Any?) = prepare(Log.WARN, null, message, args)
    fun warn(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.WARN, t, message, args)

    // Error
    fun e(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
    fun e(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
    fun b(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
    fun error(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
    fun error(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
    fun errorMessage(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
    fun logError(message: String?, vararg args: Any?) = prepare(Log.ERROR, null, message, args)
    fun logError(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)
    fun logException(t: Throwable?, message: String?, vararg args: Any?) = prepare(Log.ERROR, t, message, args)

    private fun prepare(priority: Int, t: Throwable?, message: String?, args: Array<out Any?>) {
        dispatch(priority, t, prefix + (message ?: ""), args)
    }

    private fun dispatch(priority: Int, t: Throwable?, message: String, args: Array<out Any?>) {
        for (tree in trees) {
            // A message whose format does not match its args must not break the caller.
            try {
                when (priority) {
                    Log.DEBUG -> tree.debug(t, LogDestination.ANY, message, *args)
                    Log.INFO -> tree.info(t, LogDestination.ANY, message, *args)
                    Log.WARN -> tree.warn(t, LogDestination.ANY, message, *args)
                    else -> tree.error(t, LogDestination.ANY, message, *args)
                }
            } catch (ignored: Exception) {
            }
        }
    }
}
