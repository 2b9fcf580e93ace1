/*
 * Timer task passing itself to a callback that must be assigned before running.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class CallbackTimerTask : TimerTask() {
    internal lateinit var callback: (CallbackTimerTask) -> Unit
    override fun run() {
        callback(this)
    }
}
