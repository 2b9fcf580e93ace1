/*
 * FlagDisabler turns telemetry off on each task passed to it.
 */
package com.jetbrains.toolbox

internal object FlagDisabler : (Task) -> Unit {

    override fun invoke(task: Task) {
        task.setTelemetryEnabled(false)
    }
}
