/*
 * Resets a tool's enterprise state. For a tool on an enterprise channel, it deletes the
 * disabled-plugins file and swaps the channel's enterprise extension for a freshly constructed
 * one. It then passes the rebuilt instance to the configurator and returns whatever that yields.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterpriseResetSettingsHandler(
  private val disabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseToolConfigurator: EnterpriseToolConfigurator,
) : ResetToolSettingsHandler {
  
  override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
    // Tools without an enterprise extension are returned unchanged, with no file removed and no
    // configuration run.
    if (toolInstance.channel.enterprise == null) return toolInstance
    disabledPluginsManager.removeDisabledPluginsFile(toolInstance)
    
    val channel = toolInstance.channel
    val updatedChannel = channel.copy(
      extensions = channel.extensions.map { extension ->
        if (extension is EnterpriseChannelExtension) {
          // A default-constructed extension replaces everything the old one carried, and all other
          // extensions are kept as they are.
          EnterpriseChannelExtension()
        }
        else extension
      }
    )
    val updatedTool = toolInstance.copy(channel = updatedChannel)
    return enterpriseToolConfigurator.configure(updatedTool)
  }
}
