/*
 * Timer task that, each time it fires, has the diagnostics reporter flush its pending work.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.TimerTask

class CallbackFinishTask(private val reporter: DiagnosticsReporter,
                         private val callback: fR) : TimerTask() {

    override fun run() {
        reporter.flushPending()
    }
}
