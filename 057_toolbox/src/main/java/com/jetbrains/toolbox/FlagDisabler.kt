/*
 * Turns off notifications in the given settings through setEnabled(false), so a repeated call
 * leaves them off.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal object FlagDisabler : (ToolboxSettings) -> Unit {

    override fun invoke(settings: ToolboxSettings) {
        disableFlag(settings)
    }

    fun disableFlag(settings: ToolboxSettings) {
        settings.notifications.setEnabled(false)
    }
}
