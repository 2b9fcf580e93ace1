/*
 * On each timer run, hands this task's scheduler to the static tick handler.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class ScheduledTimerTask(private val scheduler: UpdateScheduler) : TimerTask() {

    override fun run() {
        UpdateScheduler.onTimerTick(scheduler)
    }
}
