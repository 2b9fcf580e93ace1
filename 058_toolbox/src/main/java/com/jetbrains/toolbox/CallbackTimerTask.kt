/*
 * A TimerTask that passes itself to callback.b on each run, so callback must be assigned before
 * the first firing or lateinit access throws.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.jvm.a.vq

class CallbackTimerTask : TimerTask() {
    lateinit var callback: vq

    override fun run() {
        callback.b(this)
    }
}
