/*
 * A TimerTask that forwards each firing to the controller's runRegisterCallback.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class ForwardingTimerTask(private val controller: RefreshController) : TimerTask() {

    override fun run() {
        controller.runRegisterCallback()
    }
}
