package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Session
import com.jetbrains.toolbox.serialization.ToolboxSettings

/**
 * Forwards a value provided by [valueProvider] to the settings
 *
 * @param valueProvider the session containing the value
 */
class ValueForwarder(private val valueProvider: Session) : ((ToolboxSettings) -> Unit) {
    override fun invoke(settings: ToolboxSettings) {
        settings.account.accountId = valueProvider.accountId
    }
}
