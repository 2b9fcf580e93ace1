/*
 * Forwards each boolean toggle it receives to the settings model's MCP hub change callback.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class McpHubChangeHandler(
  private val model: SettingsViewModel.Internal,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    model.onMcpHubChange(enabled)
  }
}
