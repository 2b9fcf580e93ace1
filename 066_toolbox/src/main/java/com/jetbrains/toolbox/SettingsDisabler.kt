/*
 * Turns off the experimental flag of the ToolboxSettings it is given, changing that object in
 * place.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

object SettingsDisabler : Function1<ToolboxSettings, Unit> {
    override fun invoke(settings: ToolboxSettings) = applyDisable(settings)

    fun applyDisable(settings: ToolboxSettings) {
        settings.experimental.enabled = false
    }
}
