/*
 * Timer task that flushes metrics, then, holding the reporter's state lock, cancels the hourly
 * timer if reporting is not started and launches a LockedRunBlock.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedRefreshTask(private val metrics: MetricsReporter) : TimerTask() {

    override fun run() {
        metrics.flushNow()
        metrics.stateLock.withLock {
            if (!metrics.isStarted()) {
                metrics.hourlyTimer.cancel()
            }
            CoroutineLauncher.launch( LockedRunBlock(null, this) )
        }
    }

}
