/*
 * Timer task that hands itself to a lambda, which must be assigned before the task first fires.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class LambdaTimerTask : TimerTask() {
    internal lateinit var action: (TimerTask) -> Unit

    override fun run() = action(this)
}
