/*
 * Builds the restart notice for enterprise tool updates that change VM options, disabled plugins
 * or required plugins. composeNotificationPayload folds the forced flags into the notice kind. It
 * picks a caption and details by which of the three lists are non-null, filling placeholders with
 * comma-joined values through I18n. composeOldNotificationPayload maps the same updates into an
 * IntelliJApiNotification instead. The two methods share no state and can be called in any order.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import name.kropp.kotlinx.gettext.I18n

/**
 * Holds only the translator. Every caption and detail goes through it except the fallback caption
 * and empty details.
 */
class EnterpriseRestartNotificationPayloadComposer(private val i18n: I18n) {

    fun composeNotificationPayload(
        updates: EnterpriseToolUpdates,
    ): EnterpriseRestartNotificationPayload {
        // A single forced entry in any of the three lists makes the whole notice a forced restart.
        // Null or empty lists leave the flag false.
        var shouldBeForced: Boolean = false
        updates.vmOptions?.forEach { vmOption ->
            shouldBeForced = vmOption.forced or shouldBeForced
        }
        updates.disabledPlugins?.forEach { plugin ->
            shouldBeForced = plugin.forced or shouldBeForced
        }
        updates.requiredPlugins?.forEach { plugin ->
            shouldBeForced = plugin.forced or shouldBeForced
        }

        // Presence means non-null, not non-empty. An empty list still selects its branch and joins
        // to an empty string.
        val vmOptionsExist = updates.vmOptions != null
        val disabledPluginsExist = updates.disabledPlugins != null
        val requiredPluginsExist = updates.requiredPlugins != null

        // Values are joined with ", ", so values a and b give "a, b". A null list stays null.
        val vmOptions = updates.vmOptions?.joinToString(", ") { it.value }
        val disabledPlugins = updates.disabledPlugins?.joinToString(", ") { it.value }
        val requiredPlugins = updates.requiredPlugins?.joinToString(", ") { it.value }

        // Branches are tried from all three present down to one, so each combination gets its most
        // specific message. Each !! holds because its branch first checks the matching flag. With
        // none present, the caption is untranslated and details are empty.
        val (caption, details) = when {
            vmOptionsExist && disabledPluginsExist && requiredPluginsExist -> i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr("The following plugins will be installed: {{requiredPlugins}}\nThe following plugins will be disabled: {{disabledPlugins}}\nThe following VM Options will be applied: {{vmOptions}}", "requiredPlugins" to requiredPlugins!!, "disabledPlugins" to disabledPlugins!!, "vmOptions" to vmOptions!!)
            disabledPluginsExist && requiredPluginsExist -> i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr("The following plugins will be installed: {{requiredPlugins}}\nThe following plugins will be disabled: {{disabledPlugins}}", "requiredPlugins" to requiredPlugins!!, "disabledPlugins" to disabledPlugins!!)
            disabledPluginsExist && vmOptionsExist -> i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr("The following plugins will be disabled: {{disabledPlugins}}\nThe following VM Options will be applied: {{vmOptions}}", "disabledPlugins" to disabledPlugins!!, "vmOptions" to vmOptions!!)
            requiredPluginsExist && vmOptionsExist -> i18n.tr("Please restart your IDE to apply the changes.") to i18n.tr("The following plugins will be installed: {{requiredPlugins}}\nThe following VM Options will be applied: {{vmOptions}}", "requiredPlugins" to requiredPlugins!!, "vmOptions" to vmOptions!!)
            requiredPluginsExist -> i18n.tr("Please restart your IDE to install the plugins.") to i18n.tr("The following plugins will be installed: {{requiredPlugins}}", "requiredPlugins" to requiredPlugins!!)
            disabledPluginsExist -> i18n.tr("Please restart your IDE to disable the plugins.") to i18n.tr("The following plugins will be disabled: {{disabledPlugins}}", "disabledPlugins" to disabledPlugins!!)
            // Only this branch guards against an empty joined string and returns empty details for
            // it.
            vmOptionsExist -> i18n.tr("Please restart your IDE to apply the VM Options.") to if (vmOptions!!.isNotEmpty()) i18n.tr("The following VM Options will be applied: {{vmOptions}}", "vmOptions" to vmOptions) else ""
            else -> "Please restart your IDE to apply the changes." to ""
        }

        // For example, one forced VM option among unforced plugins gives FORCE_RESTART.
        return EnterpriseRestartNotificationPayload(
            kind = if(shouldBeForced) EnterpriseRestartNotificationKind.FORCE_RESTART else EnterpriseRestartNotificationKind.DEFAULT,
            caption = caption,
            details = details,
        )
    }

    /**
     * Required and disabled plugins become deduplicated sets of IDs with no name or version, and
     * null lists become empty sets. updateVmOptions is true whenever VM options are non-null, even
     * if the list is empty.
     */
    fun composeOldNotificationPayload(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ) = IntelliJApiNotification(
        instanceId = BuildNumber("Toolbox Enterprise"),
        instanceVersion = toolInstance.tool.versionName,
        payload = NotificationPayload(
            pluginsToEnable = updates.requiredPlugins?.map { plugin ->
                PluginInfo(
                    id = PluginId(plugin.value),
                    name = null,
                    version = null,
                )
            }.orEmpty().toSet(),
            pluginsToDisable = updates.disabledPlugins?.map { plugin ->
                PluginInfo(
                    id = PluginId(plugin.value),
                    name = null,
                    version = null,
                )
            }.orEmpty().toSet(),
            updateVmOptions = (updates.vmOptions != null),
        ),
    )
}
