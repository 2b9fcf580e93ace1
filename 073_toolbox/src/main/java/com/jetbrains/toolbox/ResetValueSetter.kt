package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

/**
 * Resets a value in the settings to an empty string
 */
object ResetValueSetter : (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) {
        settings.account.accountId = ""
    }
}
