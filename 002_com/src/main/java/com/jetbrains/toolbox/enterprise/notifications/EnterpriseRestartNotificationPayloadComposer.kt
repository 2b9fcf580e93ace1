/*
 * Turns one EnterpriseToolUpdates value into restart notifications for IDEs.
 * composeNotificationPayload reads the four update groups (VM options, disabled, not-disabled and
 * required plugins), treats a null group as empty, and derives a restart kind, a translated
 * caption, a newline-separated details text and plugin id lists. composeOldNotificationPayload
 * builds the older IntelliJ API notification from the same updates. The methods share no state
 * besides the I18n used for translation, so they can be called in any order.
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

/**
 * Class that builds restart notification payloads from enterprise tool updates
 */
class EnterpriseRestartNotificationPayloadComposer(
    private val i18n: I18n,
) {
    /**
     * Builds the notification payload to notify the IDEs about the updates
     */
    fun composeNotificationPayload(
        updates: EnterpriseToolUpdates,
    ): EnterpriseRestartNotificationPayload {
        // The restart is forced if any entry in any group is forced; null groups add nothing.
        // Example: one unforced VM option plus one forced required plugin gives true.
        val shouldBeForced = run {
            var shouldBeForced = false
            updates.vmOptions?.forEach { shouldBeForced = shouldBeForced or it.forced }
            updates.disabledPlugins?.forEach { shouldBeForced = shouldBeForced or it.forced }
            updates.notDisabledPlugins?.forEach { shouldBeForced = shouldBeForced or it.forced }
            updates.requiredPlugins?.forEach { shouldBeForced = shouldBeForced or it.forced }
            shouldBeForced
        }

        // Both a null and an empty group count as absent.
        val hasVmOptions = updates.vmOptions.orEmpty().isNotEmpty()
        val hasDisabledPlugins = updates.disabledPlugins.orEmpty().isNotEmpty()
        val hasNotDisabledPlugins = updates.notDisabledPlugins.orEmpty().isNotEmpty()
        val hasRequiredPlugins = updates.requiredPlugins.orEmpty().isNotEmpty()

        // Each joined string stays null for a null group and is read only when its has-flag is
        // true, so the later !! never sees null. Example: values "a" and "b" give "a, b".
        val vmOptions = updates.vmOptions?.joinToString(", ") { it.value }
        val disabledPlugins = updates.disabledPlugins?.joinToString(", ") { it.value }
        val notDisabledPlugins = updates.notDisabledPlugins?.joinToString(", ") { it.value }
        val requiredPlugins = updates.requiredPlugins?.joinToString(", ") { it.value }

        // Counts non-empty groups, not entries: three VM options and nothing else give 1.
        val updatesCount = sequenceOf(
            updates.vmOptions.orEmpty(),
            updates.disabledPlugins.orEmpty(),
            updates.notDisabledPlugins.orEmpty(),
            updates.requiredPlugins.orEmpty(),
        ).filter { it.isNotEmpty() }.count()

        // With two or more groups the generic caption is used. With exactly one, the branch for
        // that group is chosen. With none, it falls through to the same generic text.
        val caption = when {
            updatesCount > 1 -> i18n.tr("Please restart your IDE to apply the changes.")
            hasVmOptions -> i18n.tr("Please restart your IDE to apply the VM Options.")
            hasDisabledPlugins -> i18n.tr("Please restart your IDE to disable the plugins.")
            hasNotDisabledPlugins -> i18n.tr("Please restart your IDE to enable the plugins.")
            hasRequiredPlugins -> i18n.tr("Please restart your IDE to install the plugins.")
            else -> i18n.tr("Please restart your IDE to apply the changes.")
        }

        // Details are added as required, disabled, enabled, then VM options, which is a different
        // order from the caption checks. With no updates this yields an empty string.
        val details = StringBuilder().apply {
            if (hasRequiredPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be installed: {{requiredPlugins}}.",
                        "requiredPlugins" to requiredPlugins!!
                    )
                )
            }
            if (hasDisabledPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be disabled: {{disabledPlugins}}.",
                        "disabledPlugins" to disabledPlugins!!
                    )
                )
            }
            if (hasNotDisabledPlugins) {
                appendDetail(
                    i18n.tr(
                        "The following plugins will be enabled: {{notDisabledPlugins}}.",
                        "notDisabledPlugins" to notDisabledPlugins!!
                    )
                )
            }
            if (hasVmOptions) {
                appendDetail(
                    i18n.tr(
                        "The following VM Options will be applied: {{vmOptions}}.",
                        "vmOptions" to vmOptions!!
                    )
                )
            }
        }.toString()

        // A single forced entry anywhere makes the whole notification FORCE_RESTART.
        val kind = if (shouldBeForced) EnterpriseRestartNotificationKind.FORCE_RESTART
        else EnterpriseRestartNotificationKind.DEFAULT

        // VM options reach the IDE only through the caption and details text. Plugin groups are
        // also passed as plain value lists.
        return EnterpriseRestartNotificationPayload(
            kind = kind,
            caption = caption,
            detailsMessage = details,
            pluginsToInstall = updates.requiredPlugins.orEmpty().map { it.value },
            pluginsToDisable = updates.disabledPlugins.orEmpty().map { it.value },
            pluginsToEnable = updates.notDisabledPlugins.orEmpty().map { it.value },
        )
    }

    /**
     * The older format has no slot for plugins to enable, so notDisabledPlugins is left out.
     * vmOptions is true whenever the list is non-null, even if it is empty, unlike hasVmOptions
     * above.
     */
    fun composeOldNotificationPayload(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): IntelliJApiNotification = IntelliJApiNotification(
        toolId = BuildNumber("Toolbox Enterprise"),
        channelId = toolInstance.tool.versionName,
        payload = NotificationPayload(
            plugins = updates.requiredPlugins.orEmpty()
                .map { PluginInfo(PluginId(it.value), null, null) }
                .toSet(),
            disabledPlugins = updates.disabledPlugins.orEmpty()
                .map { PluginInfo(PluginId(it.value), null, null) }
                .toSet(),
            vmOptions = updates.vmOptions != null,
        )
    )

    /**
     * A newline is put only between details, never before the first. Example: two details give
     * "A\nB".
     */
    private fun StringBuilder.appendDetail(detail: String) {
        if (length > 0) {
            append("\n")
        }
        append(detail)
    }
}
