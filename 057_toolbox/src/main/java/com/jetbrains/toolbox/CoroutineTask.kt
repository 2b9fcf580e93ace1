/*
 * Timer task that, on each run, hands a ShellLauncherSyncJob built with this task to runBlocking,
 * so the timer thread waits on it.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.util.TimerTask

class CoroutineTask constructor(private val dialogs: Dialogs) : TimerTask() {
    override fun run() {
        runBlocking(
            ShellLauncherSyncJob(null, this)
        )
    }
}
