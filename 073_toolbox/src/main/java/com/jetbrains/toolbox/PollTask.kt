/*
 * Timer task that hands every firing to UpdateScheduler.launchJob.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class PollTask(private val scheduler: UpdateScheduler) : TimerTask() {

    override fun run() {
        scheduler.launchJob()
    }
}
