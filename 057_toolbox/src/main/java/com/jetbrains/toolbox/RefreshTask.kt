package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SessionRecord
import java.util.TimerTask

class RefreshTask(private val reporter: MetricsReporter, private val request: SessionRecord) : TimerTask() {
    override fun run() {
        reporter.flushPendingEvents()
    }
}
