/*
 * Each timer tick asks the update scheduler to launch a refresh through callLaunchRefresh.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

internal class StatusCheckTask(private val updateScheduler: UpdateScheduler) : TimerTask() {
	override fun run() {
		updateScheduler.callLaunchRefresh()
	}
}
