package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ui.views.onboarding.ProposeEnterpriseConfig
import com.jetbrains.toolbox.ui.views.onboarding.ProxySettingsView
import com.jetbrains.toolbox.ui.views.onboarding.TestEnterpriseConnection
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * Joining an organization from an invitation link: connecting, the proposed config, or the proxy
 * settings, as the view model's state says.
 */
@Composable
fun JoinEnterpriseScreen(viewModel: JoinEnterpriseViewModel) {
    val state by viewModel.state.collectAsState()
    // Closing proxy settings always returns to the config proposal, even when the settings were
    // opened from Connecting.
    when (val s = state.screen) {
        is JoinEnterpriseViewModel.Screen.Connecting ->
            TestEnterpriseConnection(viewModel) { viewModel.showProxySettings() }
        is JoinEnterpriseViewModel.Screen.ProposeConfig ->
            ProposeEnterpriseConfig(viewModel, s.configSuggestion.config) { viewModel.showProxySettings() }
        is JoinEnterpriseViewModel.Screen.ProxySettings ->
            // The bound proxy settings view model is the transactional one (applying at once).
            ProxySettingsView(viewModel.proxySettingsViewModel as SettingsViewModel.Proxy.Transactional) { viewModel.showProposeConfig() }
    }
}
