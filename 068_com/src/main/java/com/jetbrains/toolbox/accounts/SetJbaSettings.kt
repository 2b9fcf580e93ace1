/*
 * Replaces the account settings in a SelfSettings with a new JetBrainsAccountSettings built from
 * the id given at construction.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SelfSettings

internal class SetJbaSettings(private val id: String) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.jba = JetBrainsAccountSettings(id)
    }

}
