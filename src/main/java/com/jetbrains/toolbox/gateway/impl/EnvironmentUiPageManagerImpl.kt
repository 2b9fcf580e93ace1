package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.gateway.PluginId

/**
 * Opens the plugin's provider screen, its list of environments, with the new-environment form
 * folded.
 */
class EnvironmentUiPageManagerImpl(
  private val providerId: PluginId,
  private val uiGlobalState: UIGlobalState,
) : EnvironmentUiPageManager {
  override fun showPluginEnvironmentsPage(scrollToLastEnvironment: Boolean) {
    uiGlobalState.processEvent(UIEvent.GatewayShowProvider(providerId.value, UIEvent.GatewayNewEnvFormExpansion.NotExpanded))
  }
}
