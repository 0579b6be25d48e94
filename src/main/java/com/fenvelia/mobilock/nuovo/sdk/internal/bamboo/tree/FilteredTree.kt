/*
 * Filters log calls coming from BaseTree by minimum level, destination, the enabled flag and an
 * allowed-tag set, then hands one "LEVEL tag: message" string to the subclass's writeLine. The tag
 * is BaseTree's thread-local explicit tag when one is set, and otherwise the class name taken from
 * the caller's stack frame.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree

import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogDestination
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogLevel
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogSettings

/**
 * Tree that writes only the logs passing its level, destination and tag filters.
 */
abstract class FilteredTree : BaseTree(), LogSettings {

    companion object {
    }

    override val tag : String? get() {
        var tag = super.tag

        if (tag == null) {
            // The Throwable is created inside this getter, so the frame at index 6 is counted from
            // here; adding or removing call layers between the public log methods and this getter
            // shifts which class is named.
            tag = super.createStackElementTag(Throwable().stackTrace)
        }

        return tag
    }

    override fun getFormatter() = LogLevel.INFO

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?, plantType: LogDestination) {

        // Only levels at or above getFormatter() pass, and only the ANY and PUSH destinations are
        // written; every other destination is dropped.
        if((getFormatter().value <= priority && (plantType == LogDestination.ANY || plantType == LogDestination.PUSH))) {
            val logSettings = getAllowedTags()

            if (!isEnabled()) {
                return
            }

            // An empty allowed-tag set lets every tag through; a non-empty set keeps only the
            // listed tags.
            if (logSettings != null && logSettings.isNotEmpty() && !logSettings.contains(tag)) {
                return
            }
            val pribority = "${LogLevel.fromValue(priority)}"
            // Messages longer than 6000 characters are cut to their first 6000.
            val msg = message!!.substring(0, Math.min(message.length, 6000))
            writeLine("$pribority $tag: $msg")
        }

    }

    /**
     * Writes a formatted log line.
     */
    abstract fun writeLine(msg : String)

    override fun isEnabled(): Boolean {
        return true

    }

    abstract fun getAllowedTags(): Set<String?>
}
