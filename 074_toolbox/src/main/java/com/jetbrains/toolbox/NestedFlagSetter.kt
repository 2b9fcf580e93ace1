/*
 * Callback that sets the enabled flag on the account object held inside app settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

internal class NestedFlagSetter(private val enabled: Boolean) : (AppSettings) -> Unit {
    override fun invoke(settings: AppSettings) {
        settings.getJetbrainsAccount().setEnabled(enabled)
    }
}
