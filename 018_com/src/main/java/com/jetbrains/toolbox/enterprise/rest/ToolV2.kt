/*
 * Builds a readable one-line summary of an enterprise tool configuration: its application type,
 * build, VM options, plugin lists, optional Toolbox settings and notifications. The data class is
 * serializable, and fields left out of the input take their default values.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class ToolV2(
  val appType: ApplicationType,
  val build: BuildNumber,
  val vmOptions: VmOptionsV2 = VmOptionsV2(),
  val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
  val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
  val pluginRules: List<PluginRule>? = null,
  val toolboxSettings: EnterpriseToolboxSettings? = null,
  val notifications: ToolNotifications = ToolNotifications()
) {
  /**
   * With compact set (the default), each of the five option and plugin lists is cut to its first
   * 15 entries, so a list of 40 VM options shows only 15. Toolbox settings and notifications are
   * always printed in full through their toString.
   */
  fun buildDescription(compact: Boolean = true): String {
    return buildString {
      append("ToolV2(appType=$appType; build=$build; ")

      // take(15) on a list shorter than 15 returns every element, so short lists look the same in
      // both modes.
      val vmOptionsToAdd = if (compact) vmOptions.vmOptionsToAdd.take(15) else vmOptions.vmOptionsToAdd
      val vmOptionsToRemove = if (compact) vmOptions.vmOptionsToRemove.take(15) else vmOptions.vmOptionsToRemove
      val disabledPluginsList = if (compact) disabledPlugins.disabled.take(15) else disabledPlugins.disabled
      val notDisabledPluginsList = if (compact) disabledPlugins.notDisabled.take(15) else disabledPlugins.notDisabled
      val autoInstalledPluginsList = if (compact) enabledPlugins.autoInstalled.take(15) else enabledPlugins.autoInstalled

      // A section is written only when its list is non-empty, so an empty list adds no
      // "vmOptionsToAdd=; " fragment.
      if (vmOptionsToAdd.isNotEmpty()) {
        append("vmOptionsToAdd=")
        vmOptionsToAdd.forEachIndexed { index, option ->
          if (index != 0) append(", ")
          append("[value=${option.value}; forced=${option.forced}]")
        }
        append("; ")
      }

      if (vmOptionsToRemove.isNotEmpty()) {
        append("vmOptionsToRemove=")
        vmOptionsToRemove.forEachIndexed { index, option ->
          if (index != 0) append(", ")
          // Entries here are appended through their own string form rather than the "[value=…;
          // forced=…]" shape used by the other lists.
          append(option)
        }
        append("; ")
      }

      if (disabledPluginsList.isNotEmpty()) {
        append("disabledPlugins=")
        disabledPluginsList.forEachIndexed { index, option ->
          if (index != 0) append(", ")
          append("[value=${option.value}; forced=${option.forced}]")
        }
        append("; ")
      }

      if (notDisabledPluginsList.isNotEmpty()) {
        append("notDisabledPlugins=")
        notDisabledPluginsList.forEachIndexed { index, option ->
          if (index != 0) append(", ")
          append("[value=${option.value}; forced=${option.forced}]")
        }
        append("; ")
      }

      if (autoInstalledPluginsList.isNotEmpty()) {
        append("autoInstalledPlugins=")
        autoInstalledPluginsList.forEachIndexed { index, plugin ->
          if (index != 0) append(", ")
          // A null version prints as "null" through the string template.
          append("[value=${plugin.enterpriseSetting.value}; forced=${plugin.enterpriseSetting.forced}; " +
                 "url=${plugin.url}; version=${plugin.version?.toString()}; channel=${plugin.channel}; " +
                 "source=${plugin.source}]")
        }

        append("; ")
      }

      if (toolboxSettings != null) {
        append("toolboxSettings=$toolboxSettings; ")
      }

      // Notifications are always written last and close the opening parenthesis.
      append("notifications=$notifications)")
    }
  }
}
