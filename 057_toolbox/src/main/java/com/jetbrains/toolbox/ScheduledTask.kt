package com.jetbrains.toolbox

import java.util.TimerTask

class ScheduledTask(private val owner: ActionExecutor) : TimerTask() {
    override fun run() {
        ActionExecutor.runScheduled(
            owner
        )
    }
}
