/*
 * Timer task that passes itself to handler on each run; handler must be assigned before the timer
 * fires, or run throws.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.jvm.a.vq

class CallbackTask : TimerTask() {
    lateinit var handler: vq

    override fun run() {
        handler.b(this)
    }
}
