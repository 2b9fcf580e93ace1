/*
 * Timer task that calls checkState on the metrics reporter, then takes the reporter's enableLock.
 * While holding it, the task cancels the hourly timer if reporting is disabled, and it launches a
 * CancelJob in both cases.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlin.concurrent.withLock

class LockedCancelTask(private val metricsReporter: MetricsReporter) : TimerTask() {
	override fun run() {
		metricsReporter.checkState()
		// The enabled check and the cancel happen under the same lock, so a change to enabled made
		// under that lock cannot fall between them.
		metricsReporter.enableLock.withLock {
			if (!metricsReporter.enabled) {
				metricsReporter.hourlyTimer.cancel()
			}
			Dispatcher.launch(CancelJob(metricsReporter))
		}
	}
}
