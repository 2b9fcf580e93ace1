/*
 * Sets a project's telemetry enabled state to the captured flag each time this is invoked as a
 * settings callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2

internal class ApplyBooleanSetting(
    private val flag: Boolean
) : (ProjectSettings2) -> Unit {
    fun applyFlag(settings: ProjectSettings2) {
        settings.telemetrySettings.isEnabled = flag
    }

    override fun invoke(p1: ProjectSettings2) {
        applyFlag(p1)
    }
}
