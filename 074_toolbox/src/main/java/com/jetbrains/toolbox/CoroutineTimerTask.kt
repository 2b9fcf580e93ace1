/*
 * Each timer tick runs a ConnectionTask for the task manager as a blocking coroutine, so the timer
 * thread waits until it completes.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import kotlinx.coroutines.runBlocking

internal class CoroutineTimerTask(private val taskManager: TaskManager) : TimerTask() {
	override fun run() {
		runBlocking(block = ConnectionTask(taskManager))
	}
}
