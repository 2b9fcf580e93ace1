/*
 * A TimerTask that flushes the telemetry log each time the timer fires it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.TimerTask

class ActionTimerTask(private val telemetry: TelemetryManager, private val action: fR) : TimerTask() {

    override fun run() {
        telemetry.flushLog()
    }
}
