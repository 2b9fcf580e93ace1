/*
 * Callback object usable as a (Boolean) -> Unit that forwards each enabled value unchanged to
 * onEnableJbidesRdIntegration on the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class EnableJbidesRdIntegrationRef(
    private val model: SettingsViewModel.Internal
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        model.onEnableJbidesRdIntegration(enabled)
    }
}
