/*
 * Turns enterprise tool updates (VM options and plugin settings) into restart notification
 * content. composeNotificationPayload picks a forced or default kind from the settings' forced
 * flags, chooses a localized caption and details pair by which categories have entries, and lists
 * the plugin ids. composeOldNotificationPayload builds the IntelliJ API notification form from the
 * same updates plus the tool instance's version name. The two methods are independent, and the
 * only shared state is the injected i18n.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import name.kropp.kotlinx.gettext.I18n

class EnterpriseRestartNotificationPayloadComposer(
  private val i18n: I18n,
) {
  fun composeNotificationPayload(updates: EnterpriseToolUpdates): EnterpriseRestartNotificationPayload {
    // Becomes true if any setting in any of the four lists is forced, and null lists are skipped.
    // For example, one forced VM option alongside three unforced plugins gives FORCE_RESTART.
    var shouldBeForced = false
    updates.vmOptions?.forEach { setting ->
      shouldBeForced = shouldBeForced || setting.forced
    }
    updates.disabledPlugins?.forEach { setting ->
      shouldBeForced = shouldBeForced || setting.forced
    }
    updates.notDisabledPlugins?.forEach { setting ->
      shouldBeForced = shouldBeForced || setting.forced
    }
    updates.requiredPlugins?.forEach { setting ->
      shouldBeForced = shouldBeForced || setting.forced
    }

    val hasVMOptions = !updates.vmOptions.isNullOrEmpty()
    // Disabled and not-disabled plugins count as one category and are merged into a single list
    // shown under "will be disabled".
    val hasPlugins = !updates.disabledPlugins.isNullOrEmpty() || !updates.notDisabledPlugins.isNullOrEmpty()
    val hasRequiredPlugins = !updates.requiredPlugins.isNullOrEmpty()
    // Stays null when the list is null, so the later !! only runs in branches whose has-flag is
    // true, which implies non-null. For example, values a and b join to "a, b".
    val vmOptions = updates.vmOptions?.joinToString(separator = ", ") { setting -> setting.value }
    val enabledDisabledPlugins = (updates.disabledPlugins.orEmpty() + updates.notDisabledPlugins.orEmpty())
      .joinToString(separator = ", ") { setting -> setting.value }
    val requiredPlugins = updates.requiredPlugins?.joinToString(separator = ", ") { setting -> setting.value }

    // Combined cases are checked before single ones, because a single-category test would also
    // match a combined case. For example, with only required plugins and VM options, the fourth
    // branch is taken. With nothing to apply, the final fallback caption is returned untranslated
    // with empty details.
    val (caption, details) = if (hasVMOptions && hasPlugins && hasRequiredPlugins) {
      i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr(
        "The following plugins will be installed: {{requiredPlugins}}.\nThe following plugins will be disabled: {{disabledPlugins}}.\nThe following VM Options will be applied: {{vmOptions}}.",
        "requiredPlugins" to requiredPlugins!!,
        "disabledPlugins" to enabledDisabledPlugins,
        "vmOptions" to vmOptions!!
      )
    } else if (hasPlugins && hasRequiredPlugins) {
      i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr(
        "The following plugins will be installed: {{requiredPlugins}}.\nThe following plugins will be disabled: {{disabledPlugins}}.",
        "requiredPlugins" to requiredPlugins!!,
        "disabledPlugins" to enabledDisabledPlugins
      )
    } else if (hasPlugins && hasVMOptions) {
      i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr(
        "The following plugins will be disabled: {{disabledPlugins}}.\nThe following VM Options will be applied: {{vmOptions}}.",
        "disabledPlugins" to enabledDisabledPlugins,
        "vmOptions" to vmOptions!!
      )
    } else if (hasRequiredPlugins && hasVMOptions) {
      i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr(
        "The following plugins will be installed: {{requiredPlugins}}.\nThe following VM Options will be applied: {{vmOptions}}.",
        "requiredPlugins" to requiredPlugins!!,
        "vmOptions" to vmOptions!!
      )
    } else if (hasRequiredPlugins) {
      i18n.tr("Please restart your IDE to install the plugins.") to i18n.tr(
        "The following plugins will be installed: {{requiredPlugins}}.",
        "requiredPlugins" to requiredPlugins!!
      )
    } else if (hasPlugins) {
      i18n.tr("Please restart your IDE to disable the plugins.") to i18n.tr(
        "The following plugins will be disabled: {{disabledPlugins}}.",
        "disabledPlugins" to enabledDisabledPlugins
      )
    } else if (hasVMOptions) {
      // Details fall back to "" only when the joined text is empty, for example a single VM option
      // whose value is empty.
      i18n.tr("Please restart your IDE to apply the VM Options.") to if (vmOptions!!.isNotEmpty()) {
        i18n.tr(
          "The following VM Options will be applied: {{vmOptions}}.",
          "vmOptions" to vmOptions
        )
      } else ""
    } else ("Please restart your IDE to apply the changes." to "")

    val notificationKind =
      if (shouldBeForced) EnterpriseRestartNotificationKind.FORCE_RESTART else EnterpriseRestartNotificationKind.DEFAULT

    return EnterpriseRestartNotificationPayload(
      kind = notificationKind,
      caption = caption,
      details = details,
      requiredPluginIds = updates.requiredPlugins?.map { setting -> setting.value } ?: emptyList(),
      disabledPluginIds = updates.disabledPlugins?.map { setting -> setting.value } ?: emptyList(),
      notDisabledPluginIds = updates.notDisabledPlugins?.map { setting -> setting.value } ?: emptyList(),
    )
  }

  fun composeOldNotificationPayload(
    toolInstance: ToolInstance,
    updates: EnterpriseToolUpdates
  ): IntelliJApiNotification {
    // The build field always gets the fixed "Toolbox Enterprise" BuildNumber, while version gets
    // the tool's versionName.
    val currentBuildNumber = BuildNumber("Toolbox Enterprise")
    val newBuildNumber = toolInstance.tool.versionName
    // Each setting value becomes a PluginInfo with a null second argument, and toSet drops
    // duplicate entries. notDisabledPlugins have no place in this payload.
    val requiredPlugins = updates.requiredPlugins?.map { setting ->
      PluginInfo(PluginId(setting.value), null)
    }?.toSet() ?: emptySet()
    val disabledPlugins = updates.disabledPlugins?.map { setting ->
      PluginInfo(PluginId(setting.value), null)
    }?.toSet() ?: emptySet()
    // Only whether any VM options exist is passed on, not their values. Forced flags are not
    // carried into this payload.
    val toolHasCustomVmOptions = !updates.vmOptions.isNullOrEmpty()
    val notificationPayload = NotificationPayload(
      installedPlugins = requiredPlugins,
      disabledPlugins = disabledPlugins,
      vmOptionsChanged = toolHasCustomVmOptions
    )
    return IntelliJApiNotification(
      build = currentBuildNumber,
      version = newBuildNumber,
      payload = notificationPayload,
    )
  }

}
