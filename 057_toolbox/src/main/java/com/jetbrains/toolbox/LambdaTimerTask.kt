/*
 * Timer task that forwards each run to a settable action and passes itself in as the argument.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class LambdaTimerTask : TimerTask() {
    /**
     * Must be assigned before the timer first fires, because run dereferences it with !! and
     * throws when it is null.
     */
    var action: ((TimerTask) -> Unit)? = null
    override fun run() {
        action!!.invoke(
            this
        )
    }
}
