package com.jetbrains.toolbox

import java.util.TimerTask

class TimerCancelTask(private val reporter: MetricsReporter) : TimerTask() {
    override fun run() {
        reporter.scheduleHourlyTask()
        val lock = reporter.stateLock
        lock.lock()
        try {
            if (!reporter.enabled) {
                reporter.flushTimer.cancel()
            }
            Background.launchTask(CancelLambda(null, this))
        } finally {
            lock.unlock()
        }
    }
}
