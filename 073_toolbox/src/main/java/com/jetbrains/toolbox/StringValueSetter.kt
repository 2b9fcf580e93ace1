package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

/**
 * Sets a new value in the settings
 *
 * @param value the value to set
 */
class StringValueSetter(private val value: String?) : ((ToolboxSettings) -> Unit) {
    override fun invoke(settings: ToolboxSettings) {
        settings.account.accountId = value
    }
}
