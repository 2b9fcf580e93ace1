/*
 * Timer task that, when fired, launches a ScheduledUpdateContinuation built with itself through
 * CoroutineLauncher.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class DelayedLaunchTask(private val applicationManager: ApplicationManager) : TimerTask() {

    override fun run() {
        CoroutineLauncher.launch( ScheduledUpdateContinuation(null, this) )
    }
}
