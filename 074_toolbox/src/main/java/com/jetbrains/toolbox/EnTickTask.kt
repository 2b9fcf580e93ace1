/*
 * Each timer tick builds a new ScheduledUpdateJob from the application manager and passes it to
 * Dispatcher.launch.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

internal class EnTickTask(private val applicationManager: ApplicationManager) : TimerTask() {
	override fun run() {
		Dispatcher.launch(ScheduledUpdateJob(applicationManager))
	}
}
