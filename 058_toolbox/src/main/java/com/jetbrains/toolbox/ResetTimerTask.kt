/*
 * A TimerTask that runs the performance report and then, while holding the settings lock, cancels
 * the hourly timer if telemetry is disabled and launches the commit as a coroutine.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class ResetTimerTask(private val telemetry: TelemetryManager) : TimerTask() {

    override fun run() {
        telemetry.runPerformanceReport()
        telemetry.settingsLock.withLock {
            if (!telemetry.isEnabled) telemetry.hourlyTimer.cancel()
            CoroutineLauncher.instance.launch { telemetry.commit() }
        }
    }
}
