/*
 * Applies enterprise-managed plugin disabling to a tool instance. The plugin id strings go to the
 * IntelliJ disabled-plugins manager for saving, and the enterprise disabled and not-disabled
 * settings are written onto the channel's enterprise extension. Both public methods log failures
 * instead of throwing. applyDisabledPlugins returns an updated copy of the instance, which callers
 * must keep.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

internal class EnterpriseDisabledPluginsManager(private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager) {
  /*
  Saves the disabled plugin ids for the tool and records the TBE disabled / not disabled plugin settings on its
  enterprise channel extension. On failure the recorded settings are reset to empty lists.
  */
  suspend fun applyDisabledPlugins(
    toolInstance: ToolInstance,
    disabledPlugins: List<String>,
    enterpriseDisabledPlugins: DisabledPluginOptionsV2
  ): ToolInstance {
    // If saving fails, the method returns at once with empty enterprise lists, so the tool records
    // no enterprise settings as applied.
    try {
      intelliJDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, disabledPlugins.map { PluginId(it) })
    } catch (e: Exception) {
      Logger.error(e, "Can't apply TBE disabled plugins")
      return writeEnterpriseDisabledPluginsState(toolInstance, emptyList(), emptyList())
    }
    // This runs only after the ids were saved. A failure while logging or copying still falls back
    // to empty lists rather than propagating.
    return try {
      Logger.info("Applied the following disabled plugins $disabledPlugins to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      writeEnterpriseDisabledPluginsState(toolInstance, enterpriseDisabledPlugins.disabled, enterpriseDisabledPlugins.notDisabled)
    } catch (e: Exception) {
      Logger.error(e, "Can't apply TBE disabled plugins")
      writeEnterpriseDisabledPluginsState(toolInstance, emptyList(), emptyList())
    }
  }

  suspend fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
    try {
      // Errors are logged and swallowed, so the caller carries on as if removal succeeded.
      intelliJDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
    } catch (t: Throwable) {
      Logger.error(t, "Can't remove disabled plugins file")
    }
  }

  private fun writeEnterpriseDisabledPluginsState(tool: ToolInstance, disabled: List<EnterpriseSetting>, notDisabled: List<EnterpriseSetting>): ToolInstance {
    val currentChannel = tool.channel
    // Only EnterpriseChannelExtension entries get their lists replaced, and other extensions pass
    // through unchanged. A channel with no such extension keeps the same extension contents.
    val newChannelExtensions = currentChannel.extensions.map {
      when (it) {
        is EnterpriseChannelExtension -> it.copy(disabled = disabled, notDisabled = notDisabled)
        else -> it
      }
    }
    // This builds a new channel and tool instance through copy, so callers must use the returned
    // value.
    return tool.copy(channel = currentChannel.copy(extensions = newChannelExtensions))
  }
}
