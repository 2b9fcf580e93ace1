/*
 * Each time it is applied, this copies the accountId of the stored AccountEntry into the target
 * settings' account value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccountEntry
import com.jetbrains.toolbox.model.ToolboxSettings

internal class SettingsApplier constructor(private val settings: AccountEntry) : (ToolboxSettings) -> Unit {

    override operator fun invoke(target: ToolboxSettings) {
        target.account.setValue(settings.accountId())
    }

}
