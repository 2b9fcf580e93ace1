/*
 * Callback that writes the captured flag into the telemetry section of ToolboxSettings, turning it
 * on or off.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class ApplyBooleanFlag(private val flag: Boolean) : Function1<ToolboxSettings, Unit> {
    override fun invoke(settings: ToolboxSettings) {
        settings.Telemetry().setEnabled(flag)
    }
}
