/*
 * Timer task calling its callback, which must be set first, with itself.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class ActionTask : TimerTask() {
    lateinit var action: (ActionTask) -> Unit

    override fun run() {
        action(this)
    }
}
