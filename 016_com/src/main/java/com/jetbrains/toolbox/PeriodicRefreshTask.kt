/*
 * Timer task that starts the update scheduler's subscribe run each time it fires.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class PeriodicRefreshTask(private val scheduler: UpdateScheduler) : TimerTask() {

    override fun run() {
        scheduler.runSubscribe()
    }
}
