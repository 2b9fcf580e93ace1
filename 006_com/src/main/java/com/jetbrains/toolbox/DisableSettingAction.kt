/*
 * Switches off logging in the ToolboxSettings object it is given; invoke and applyDisable do the
 * same thing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal object DisableSettingAction : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) = applyDisable(settings)

    fun applyDisable(toolboxSettings: ToolboxSettings) {
        with(toolboxSettings) {
            logging.isEnabled = false
        }
    }
}
