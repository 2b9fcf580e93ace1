/*
 * Timer task bound to a metrics reporter and a MetricEvent, which calls the reporter's
 * runScheduledJob on each tick.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.MetricEvent
import java.util.TimerTask

class ManagerJobTask(private val metricsReporter: MetricsReporter, private val job: MetricEvent) : TimerTask() {
	override fun run() {
		metricsReporter.runScheduledJob()
	}
}
