/*
 * Runs the install of one plugin as a tool reconfiguration step. reconfigure passes the tool
 * instance and an update to the restarter. The update holds a single enterprise setting for the
 * plugin. The restarter's block calls the installation manager, and the restarter's return value
 * becomes the result.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl

private class EnterprisePluginInstallationToolConfigurator(
  private val pluginId: PluginId,
  private val pluginUrl: HttpUrl,
  private val pluginVersion: String?,
  private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) : ToolReconfigurator {

  /**
   * The label is built once from the plugin id and never updated afterwards.
   */
  override val displayName: StateFlow<LocalizableString> =
    SingleStateFlow(trl("Installing plugin {{pluginId}}\u2026", "pluginId" to pluginId.value))

  /**
   * The same instance is passed as both current and original. The result is whatever the restarter
   * returns, and may be null.
   */
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance? =
    enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
      currentToolInstance = toolInstance,
      toolUpdate = EnterpriseToolUpdates(
        enterpriseSettings = listOf(EnterpriseSetting(pluginId, true, null))
      ),
      originalToolInstance = toolInstance,
    ) {
      // The block installs into the incoming toolInstance, not into any instance the restarter may
      // hold.
      enterprisePluginInstallationManager.installPlugin(toolInstance, pluginUrl, pluginId, pluginVersion)
    }
}
