/*
 * Routes a (flag, message) result to the Logger. A true flag logs at info level and emits
 * progress. The message reaches logDebug when the flag is false or when handlers exist.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ChannelHolder
import com.jetbrains.toolbox.Logger
import kotlin.jvm.internal.Lambda

internal class StatusHandler(
    private val forward: Logger,
    private val notify: ChannelHolder
) : Lambda<Unit>(1), (Pair<Boolean, String>) -> Unit {

    override fun invoke(p1: Pair<Boolean, String>) {
        onResult(p1)
    }

    fun onResult(pair: Pair<Boolean, String>) {
        // Read once per call. A null result limits a successful message to info-level logging
        // only.
        val handlers = NativeGuiPump.getHandlers()
        val valid = pair.first
        val msg = pair.second
        if (valid) {
            forward.logInfo(msg)
            notify.emitProgress()
            // With handlers present the message is also logged at debug level.
            if (handlers == null) {
                return
            }
        }
        forward.logDebug(msg)
    }
}
