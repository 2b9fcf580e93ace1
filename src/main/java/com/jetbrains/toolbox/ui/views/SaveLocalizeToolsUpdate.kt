/*
 * Builds a settings transform that returns a copy with only tools.localizeTools set to the given
 * value.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.settings.SelfSettings

internal class SaveLocalizeToolsUpdate(private val newValue: Boolean) :
    (SelfSettings) -> SelfSettings {
    override fun invoke(
        selfSettings: SelfSettings
    ) = selfSettings.copy(tools = selfSettings.tools.copy(localizeTools = newValue))
}
