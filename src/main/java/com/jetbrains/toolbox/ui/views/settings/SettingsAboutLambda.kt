/*
 * Composes the gateway-aware About section from the About model and the current self-update state;
 * reading that state here recomposes the section whenever it changes.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class SettingsAboutLambda(
    private val aboutModel: SettingsViewModel.About,
    private val selfUpdates: State<SelfUpdateViewState>
): @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        GatewayAwareAboutApp(selfUpdates.value, aboutModel)
   }
}
