package com.jetbrains.toolbox

import java.util.TimerTask

class PeriodicLaunchTask(internal val handler: DefaultUrlHandler) : TimerTask() {
    override fun run() {
        CoroutineLauncher.launch(ScheduledUpdateJob(this))
    }
}
