package com.jetbrains.toolbox

import java.util.TimerTask

class SchedulerTask(private val router: LinkRouter) : TimerTask() {
    override fun run() {
        Background.launchTask(SchedulerLambda(null, this))
    }
}
