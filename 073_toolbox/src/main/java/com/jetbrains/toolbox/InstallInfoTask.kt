/*
 * Timer task whose every run asks the MetricsReporter to flush its event file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ReportEntry
import java.util.TimerTask

class InstallInfoTask(private val metrics: MetricsReporter, private val info: ReportEntry) : TimerTask() {
    override fun run() {
        metrics.flushEventFile()
    }

}
