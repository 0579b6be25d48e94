package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree

import android.util.Log
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogDestination
import java.io.PrintWriter
import java.io.StringWriter
import java.util.regex.Pattern

/**
 * Base logging tree: every level method funnels into logInternal, and subclasses decide where a
 * line goes by implementing log().
 */
abstract class BaseTree {

    companion object {

        // Matches anonymous class suffixes such as "$1" or "$1$2"
        private val SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$")
    }

    /**
     * A tag set here applies only to the calling thread; other threads never see it.
     */
    val explicitTag = ThreadLocal<String>()

    /**
     * Reading consumes the explicit tag: it is removed on first read, so it covers a single log
     * call. Returns null when none was set.
     */
    open val tag : String? get() {
        val tag = explicitTag.get()

        if (tag != null) {
            explicitTag.remove()
        }

        return tag
    }

    /**
     * Builds a tag from the simple class name of the frame at index 6 of the given
     * stack trace, with anonymous class suffixes removed.
     */
    protected fun createStackElementTag(stackTrace : Array<StackTraceElement>): String? {

        // Fewer than seven frames throws instead of returning null.
        if (stackTrace.size <= 6) {
            throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
        }

        // Frame 6 depends on the call depth between the caller and the Throwable created in the
        // tag getter; adding or removing a wrapper method changes which class is named.
        var tag = stackTrace[6].className

        // Strip out anonymous class suffixes.
        val m = SUFFIX_PATTERN.matcher(tag)
        // Example: "a.b.Outer$1$2" becomes "a.b.Outer", and the return below yields "Outer".
        if (m.find()) {
            tag = m.replaceAll("")
        }

        // Without a '.', lastIndexOf gives -1 and the whole name is kept.
        return tag.substring(tag.lastIndexOf('.') + 1)
    }

    // Debug
    open fun debug(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.DEBUG, null, plantType, message, *args)
    }

    open fun info(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.INFO, null, plantType, message, *args)
    }

    open fun verbose(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.VERBOSE, null, plantType, message, *args)
    }

    open fun error(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.ERROR, null, plantType, message, *args)
    }


    open fun debug(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.DEBUG, e, plantType, message, *args)
    }

    open fun error(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.ERROR, e, plantType, message, *args)
    }

    open fun info(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.INFO, e, plantType, message, *args)
    }

    open fun verbose(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.VERBOSE, e, plantType, message, *args)
    }

    open fun warn(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.WARN, null, plantType, message, *args)
    }

    open fun warn(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.WARN, e, plantType, message, *args)
    }

    open fun wtf(plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.ASSERT, null, plantType, message, *args)
    }

    open fun wtf(e: Throwable?, plantType: LogDestination, message: String, vararg args: Any?) {
        logInternal(Log.ASSERT, e, plantType, message, *args)
    }

    /**
     * Use a string formatter. Note that this still does [isLoggable] checking.
     */
    private fun logInternal(priority: Int, t: Throwable?, plantType: LogDestination, message: String?,
                            vararg args: Any?) {
        // isLoggable always returns true here, so this never returns early.
        if (!isLoggable(priority)) {
            return
        }
        // An empty message is treated the same as null.
        val msg = if (message.isNullOrEmpty()) null else message
        if (msg == null) {
            if (t == null) {
                return // Swallow message if it's null and there's no throwable.
            }
            // With only a throwable, its stack trace becomes the message.
            log(priority, tag, stackTraceString(t), t, plantType)
        } else {
            // String.format runs only when args are given, so a '%' in a message without args
            // stays literal. With args, a format that doesn't match them throws.
            var format = if (args.isNotEmpty()) String.format(msg, *args) else msg
            if (t != null) {
                // trimIndent applies only to the appended trace block, not to the formatted
                // message before it.
                format += ("\n\n\n                    " + stackTraceString(t) + "\n                    ").trimIndent()
            }
            log(priority, tag, format, t, plantType)
        }
    }


    private fun stackTraceString(t: Throwable): String {
        // 256 is only the starting capacity; the buffer grows for longer traces.
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        t.printStackTrace(pw)
        // Flush before reading so everything printed is in the buffer.
        pw.flush()
        return sw.toString()
    }

    /**
     * Write a log message to its destination. Called for all level-specific methods by default.
     *
     * @param priority Log level. See [Log] for constants.
     * @param tag Explicit or inferred tag. May be `null`.
     * @param message Formatted log message. May be `null`, but then `t` will not be.
     * @param t Accompanying exceptions. May be `null`, but then `message` will not be.
     */
    protected abstract fun log(priority: Int, tag: String?, message: String?, t: Throwable?, plantType: LogDestination)

    /**
     * Determine whether the log statement should be logged or dropped on the floor. All logs are
     * loggable.
     *
     * @param priority Log level. See [Log] for constants.
     * @return Whether the log statement at the specified level should actually be logged.
     */
    protected fun isLoggable(priority: Int): Boolean {
        // Always true, so every priority reaches log(); filtering is left to subclasses.
        return true
    }
}
