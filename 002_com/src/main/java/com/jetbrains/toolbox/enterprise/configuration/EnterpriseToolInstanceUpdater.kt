/*
 * Applies the enterprise settings from a ToolV2 response to a ToolInstance through a chain of
 * copies, each returning a new instance. The restriction notification goes on the tool's
 * EnterpriseToolExtension. VM options, disabled and not-disabled plugins and required plugins go
 * on the channel's EnterpriseChannelExtension entries. The channel-level functions change nothing
 * when the channel has no such extension, so one must be attached beforehand, as the multistep
 * configurator does. The "Without" variants clear the matching field.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ToolInstance

object EnterpriseToolInstanceUpdater {
  /**
   * Each step is applied to the previous result, so the required-plugins step reads the channel
   * produced by the earlier updates.
   */
  fun updateToolInstance(toolInstance: ToolInstance, option: ToolV2): ToolInstance {
    var result = toolInstance
    result = updateToolInstanceWithRestrictionNotification(result, notification = option.notifications.ideExpiration)
    result = updateToolInstanceWithEnterpriseVmOptions(result, vmOptions = option.vmOptions.vmOptionsToAdd)
    result = updateToolInstanceWithEnterpriseDisabledPlugins(
      result,
      disabledPlugins = option.disabledPlugins.disabled,
      notDisabledPlugins = option.disabledPlugins.notDisabled
    )
    // The `!!` throws if getEnterprise returns null for this channel. The list is built from the
    // channel's existing enterpriseInstalledPlugins rather than from the option.
    result = updateToolInstanceWithEnterpriseRequiredPlugins(
      result,
      requiredPlugins = getEnterprise(channel = result.channel)!!.enterpriseInstalledPlugins.map {
        // The first autoInstalled entry whose setting value equals the pluginId wins. For example,
        // plugin "X" matched by an entry with forced=true becomes forced=true, and plugins with no
        // match are kept unchanged.
        val notificationEnterpriseSettings = option.enabledPlugins.autoInstalled.firstOrNull { enterprisePluginNotificationToShow ->
          enterprisePluginNotificationToShow.enterpriseSetting.value == it.pluginId
        }
        notificationEnterpriseSettings?.let { notification ->
          it.copy(forced = notification.enterpriseSetting.forced)
        } ?: it
      }
    )
    return result
  }

  /**
   * A passed null notification still replaces any earlier one, which clears it.
   */
  fun updateToolInstanceWithRestrictionNotification(toolInstance: ToolInstance, notification: ToolNotification?): ToolInstance {
    val tool = toolInstance.tool
    val updatedTool = when {
      tool.extensions.any { it is EnterpriseToolExtension } -> {
        // Every EnterpriseToolExtension gets the new notification while its other fields are kept,
        // and all other extensions pass through untouched.
        tool.copy(extensions = tool.extensions.map { extension ->
          when(extension) {
            is EnterpriseToolExtension -> extension.copy(notification = notification) ?: EnterpriseToolExtension(notification = notification)
            else -> extension
          }
        })
      }
      else -> tool.copy(extensions = tool.extensions + EnterpriseToolExtension(notification = notification))
    }

    return toolInstance.copy(tool = updatedTool)
  }

  /**
   * Only EnterpriseChannelExtension entries are rewritten. A null vmOptions value clears them, and
   * the order of extensions is kept.
   */
  fun updateToolInstanceWithEnterpriseVmOptions(toolInstance: ToolInstance, vmOptions: List<EnterpriseSetting>?): ToolInstance {
    val channel = toolInstance.channel
    val enterpriseVmOptionsChannelExtension = channel.extensions.map {
      when(it) {
        is EnterpriseChannelExtension -> it.copy(vmOptions = vmOptions)
        else -> it
      }
    }
    return toolInstance.copy(channel = channel.copy(extensions = enterpriseVmOptionsChannelExtension))
  }

  fun updateToolInstanceWithoutEnterpriseVmOptions(toolInstance: ToolInstance): ToolInstance {
    return updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions = null)
  }

  /**
   * Both lists are replaced together, so passing null for one clears it even when the other is
   * set.
   */
  fun updateToolInstanceWithEnterpriseDisabledPlugins(
    toolInstance: ToolInstance,
    disabledPlugins: List<EnterpriseSetting>?,
    notDisabledPlugins: List<EnterpriseSetting>?
  ): ToolInstance {
    val channel = toolInstance.channel
    val enterpriseVmOptionsChannelExtension = channel.extensions.map {
      when(it) {
        is EnterpriseChannelExtension -> it.copy(
          disabledPlugins = disabledPlugins,
          notDisabledPlugins = notDisabledPlugins
        )
        else -> it
      }
    }
    return toolInstance.copy(channel = channel.copy(extensions = enterpriseVmOptionsChannelExtension))
  }

  fun updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance: ToolInstance): ToolInstance {
    return updateToolInstanceWithEnterpriseDisabledPlugins(
      toolInstance,
      disabledPlugins = null,
      notDisabledPlugins = null
    )
  }

  /**
   * This replaces the whole required-plugins list on each enterprise channel extension rather than
   * merging into it.
   */
  fun updateToolInstanceWithEnterpriseRequiredPlugins(
    toolInstance: ToolInstance,
    requiredPlugins: List<EnterpriseInstalledPlugin>
  ): ToolInstance {
    val channel = toolInstance.channel
    val enterpriseRequiredPluginsChannelExtension = channel.extensions.map {
      when(it) {
        is EnterpriseChannelExtension -> it.copy(requiredPlugins = requiredPlugins)
        else -> it
      }
    }
    return toolInstance.copy(channel = channel.copy(extensions = enterpriseRequiredPluginsChannelExtension))
  }

  fun updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance: ToolInstance): ToolInstance {
    // This clears the list with an empty list instead of null, unlike the other "Without"
    // variants.
    return updateToolInstanceWithEnterpriseRequiredPlugins(toolInstance, requiredPlugins = emptyList())
  }
}
