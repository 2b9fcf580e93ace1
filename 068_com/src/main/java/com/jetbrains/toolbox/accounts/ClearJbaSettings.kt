/*
 * Replaces the account settings in a SelfSettings with a default JetBrainsAccountSettings, for use
 * as a settings-update function.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SelfSettings

internal object ClearJbaSettings : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.jba = JetBrainsAccountSettings()
    }

}
