/*
 * Resets the enterprise-specific state of a tool instance, but only when its channel carries an
 * enterprise extension; otherwise the instance comes back unchanged. For enterprise tools it
 * deletes the disabled-plugins file and removes plugin subscriptions. It then strips the extension
 * from both the channel and the tool's extension list and hands that copy to the configurator.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler.Priority
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
    private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
    private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : ResetToolSettingsHandler {
  /**
   * Both cleanups receive the original instance, so they still see the enterprise channel. The
   * result is whatever the configurator returns for the stripped copy.
   */
  override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
    // work only when there is an enterprise extension present
    enterpriseChannelExtensionModifier.enterprise(toolInstance.channel) ?: return toolInstance

    // specifics for enterprise tools
    disabledPluginsManager.removeDisabledPluginsFile(toolInstance)

    enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)

    // removing extension to reset the tool
    return enterpriseToolConfigurator.configure(
      toolInstance.copy(
        channel = enterpriseChannelExtensionModifier.withoutExtension(toolInstance.channel),
        tool = toolInstance.tool.copy(
          extensions = toolInstance.tool.extensions.filter { it !is EnterpriseToolExtension }
        )
      )
    )
  }

  /**
   * Forwards to the interface's default priority unchanged.
   */
  override val priority: Priority
    get() = super.priority
}
