/*
 * Clears enterprise state from a tool instance. A channel with no enterprise extension leaves the
 * instance untouched; otherwise the disabled-plugins file is deleted, enterprise extensions are
 * filtered out of channel and tool, and the rebuilt instance is handed to the configurator.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
  private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseToolConfigurator: EnterpriseToolConfigurator
) : ResetToolSettingsHandler {

  override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
    val enterpriseChannelExtension = toolInstance.channel.enterprise
    // A non-enterprise channel returns the same instance, with no file removed and no
    // reconfiguration.
    if (enterpriseChannelExtension == null) {
      return toolInstance
    } else {
      disabledPluginsManager.removeDisabledPluginsFile(toolInstance)
      // remove enterprise extensions
      val channel = toolInstance.channel.copy(extensions = toolInstance.channel.extensions.filter {
        it !is EnterpriseChannelExtension
      })

      val tool = toolInstance.tool.copy(extensions = toolInstance.tool.extensions.filter {
        it !is EnterpriseToolExtension
      })

      // Channel and tool are passed positionally, so this relies on them being the first two
      // parameters of ToolInstance's constructor.
      val toolWithEmptyExtension = toolInstance.copy(channel, tool)

      // configure the tool without enterprise extensions
      return enterpriseToolConfigurator.configure(toolWithEmptyExtension)
    }
  }
}
