/*
 * Renders the enterprise-join onboarding screen by getting a join view model from the app view
 * manager and keeping it across recompositions. It then shows the connection test, the config
 * proposal or the proxy settings panel, depending on the model's current screen. Each panel's
 * callback moves the model to another screen: the first two open the proxy settings, and the proxy
 * settings return to the proposal.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel

class JoinEnterpriseView(private val toolboxAppViewManager: ToolboxAppViewManager) :
    UiRenderer<Screen.ProposeEnterpriseConfig> {

  @Composable
  override fun render(data: Screen.ProposeEnterpriseConfig) {
    // The scope is cancelled when render leaves composition, so anything the view model launches
    // in it stops then.
    val computationScope = rememberCoroutineScope()
    // Recreated whenever the config URL, the join mode or the scope changes
    val joinEnterpriseViewModel =
        remember(data.configUrl, data.cwmConnectionAfterJoin, computationScope) {
          toolboxAppViewManager.joinEnterprise(
              data.configUrl, data.cwmConnectionAfterJoin, computationScope)
        }
    View(data) {
      // Each new state value triggers recomposition, which re-runs the when below and swaps in the
      // matching panel.
      val state by joinEnterpriseViewModel.state.collectAsState()
      when (val s = state.screen) {
        is JoinEnterpriseViewModel.Screen.Connecting ->
            TestEnterpriseConnection(joinEnterpriseViewModel) { joinEnterpriseViewModel.showProxySettings() }
        is JoinEnterpriseViewModel.Screen.ProposeConfig ->
            ProposeEnterpriseConfig(
                joinEnterpriseViewModel,
                s.configSuggestion.config
            ) { joinEnterpriseViewModel.showProxySettings() }
        is JoinEnterpriseViewModel.Screen.ProxySettings ->
            ProxySettingsView(
                joinEnterpriseViewModel.proxySettingsViewModel
            ) { joinEnterpriseViewModel.showProposeConfig() }
      }
    }
  }
}
