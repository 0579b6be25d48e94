package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree

import android.util.Log
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.LogDestination

/**
 * Writes every log line to logcat, tagged with the calling class.
 */
class LogcatTree : BaseTree() {

    override val tag: String? get() = super.tag ?: createStackElementTag(Throwable().stackTrace)

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?, plantType: LogDestination) {
        Log.println(priority, tag ?: "Nuovo", message ?: "")
    }
}
