/*
 * Builds IDE restart notifications from enterprise setting updates: a localized caption and
 * description, plus the affected plugins and VM options, or a fixed message when the updates are a
 * clearing. composeNotificationPayload picks the path by update type. The update path first works
 * out whether any setting is forced, then turns empty lists into null so they count as absent. It
 * then picks one caption and joins one detail line per category through appendDetail.
 * composeOldNotificationPayload maps the same updates into the older IntelliJ API notification
 * shape. The only state kept is the I18n instance, so calls need no particular order.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.DisabledPluginValue
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.RequiredPluginValue
import com.jetbrains.toolbox.enterprise.VmOptionValue
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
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

    /**
     * The when is used as an expression without else, so it must cover every EnterpriseToolUpdates
     * case the compiler knows of.
     */
    fun composeNotificationPayload(updates: EnterpriseToolUpdates): EnterpriseRestartNotificationPayload {
        return when (updates) {
            is EnterpriseToolUpdates.Clearing -> composeClearingPayload()
            is EnterpriseToolUpdates.Update -> composeUpdatePayload(updates)
        }
    }

    private fun composeUpdatePayload(updates: EnterpriseToolUpdates.Update): EnterpriseRestartNotificationPayload {
        // Becomes true if any entry in any of the four setting lists is forced.
        // predefinedVmOptions are never checked here, so on their own they cannot cause a forced
        // restart.
        var forcedSetting = false

        updates.vmOptions?.forEach {
            forcedSetting = forcedSetting || it.forced
        }
        updates.disabledPlugins?.forEach {
            forcedSetting = forcedSetting || it.forced
        }
        updates.notDisabledPlugins?.forEach {
            forcedSetting = forcedSetting || it.forced
        }
        updates.requiredPlugins?.forEach {
            forcedSetting = forcedSetting || it.enterpriseSetting.forced
        }

        // takeIf maps an empty list to null, so later checks treat empty and missing alike. For
        // example, vmOptions = [] becomes null and adds neither a caption nor a detail line.
        val vmOptions = updates.vmOptions?.takeIf { it.isNotEmpty() }
        val predefinedVmOptions = updates.predefinedVmOptions?.takeIf { it.isNotEmpty() }
        val disabledPlugins = updates.disabledPlugins?.takeIf { it.isNotEmpty() }
        val notDisabledPlugins = updates.notDisabledPlugins?.takeIf { it.isNotEmpty() }
        val requiredPlugins = updates.requiredPlugins?.takeIf { it.isNotEmpty() }

        val vmOptionsString: String? = vmOptions?.joinToString(separator = ", ") { it.value }
        val disabledPluginsString: String? = disabledPlugins?.joinToString(separator = ", ") { it.value }
        val notDisabledPluginsString: String? = notDisabledPlugins?.joinToString(separator = ", ") { it.value }
        val requiredPluginsString: String? = requiredPlugins?.joinToString(separator = ", ") { it.enterpriseSetting.value }

        // Counts how many of the four categories are present. predefinedVmOptions are not counted,
        // so they alone never make the count exceed one.
        val nonNullHasEntities =
            listOf(vmOptions, disabledPlugins, notDisabledPlugins, requiredPlugins).filter { it != null }

        // The first matching branch wins. With vmOptions and requiredPlugins both present the size
        // is 2, so the generic caption is used. With only requiredPlugins present the size is 1,
        // so the install caption is reached.
        val caption = when {
            nonNullHasEntities.size > 1 -> {
                i18n.tr("Please restart your IDE to apply the changes.")
            }

            vmOptions != null || predefinedVmOptions != null -> {
                i18n.tr("Please restart your IDE to apply the VM Options.")
            }

            disabledPlugins != null -> {
                i18n.tr("Please restart your IDE to disable the plugins.")
            }

            notDisabledPlugins != null -> {
                i18n.tr("Please restart your IDE to enable the plugins.")
            }

            requiredPlugins != null -> {
                i18n.tr("Please restart your IDE to install the plugins.")
            }

            else -> {
                i18n.tr("Please restart your IDE to apply the changes.")
            }
        }

        // Detail lines come in a fixed order: installed, disabled, enabled, then VM options,
        // separated by newlines. Each !! relies on its string being non-null exactly when its list
        // is non-null.
        val description = buildString {
            if (requiredPlugins != null) {
                appendDetail(
                    this,
                    i18n.tr(
                        "The following plugins will be installed: {{requiredPlugins}}.",
                        "requiredPlugins" to requiredPluginsString!!
                    )
                )
            }
            if (disabledPlugins != null) {
                appendDetail(
                    this,
                    i18n.tr(
                        "The following plugins will be disabled: {{disabledPlugins}}.",
                        "disabledPlugins" to disabledPluginsString!!
                    )
                )
            }
            if (notDisabledPlugins != null) {
                appendDetail(
                    this,
                    i18n.tr(
                        "The following plugins will be enabled: {{notDisabledPlugins}}.",
                        "notDisabledPlugins" to notDisabledPluginsString!!
                    )
                )
            }
            // Custom VM options win in the description: predefined ones are listed only when no
            // custom options exist. The payload's vmOptions list below still carries both.
            if (vmOptions != null) {
                appendDetail(
                    this,
                    i18n.tr(
                        "The following VM Options will be applied: {{vmOptions}}.", "vmOptions" to vmOptionsString!!
                    )
                )
            } else if (predefinedVmOptions != null) {
                val predefinedVmOptionsString: String =
                    predefinedVmOptions?.joinToString(separator = ", ") { it }!!

                appendDetail(
                    this, i18n.tr(
                        "The following VM Options will be applied: {{vmOptions}}.",
                        "vmOptions" to predefinedVmOptionsString
                    )
                )
            }
        }

        // FORCE_RESTART only if some setting was forced; otherwise DEFAULT.
        val timeout =
            if (forcedSetting) {
                EnterpriseRestartNotificationKind.FORCE_RESTART
            } else {
                EnterpriseRestartNotificationKind.DEFAULT
            }

        // Absent categories become empty lists through orEmpty, not null. vmOptions puts custom
        // values first, then predefined ones; custom A and predefined B give [VmOptionValue(A),
        // VmOptionValue(B)].
        return EnterpriseRestartNotificationPayload(
            restartKind = timeout,
            caption = caption,
            description = description,
            requiredPlugins = requiredPlugins?.map { it.enterpriseSetting.value }.orEmpty(),
            disabledPlugins = disabledPlugins?.map { it.value }.orEmpty(),
            notDisabledPlugins = notDisabledPlugins?.map { it.value }.orEmpty(),
            vmOptions = (vmOptions?.map { it.value }.orEmpty() + predefinedVmOptions.orEmpty())
                .map { VmOptionValue(it) },
            requiredPluginValues = requiredPlugins?.map {
                // Keeps each required plugin's version next to its value.
                RequiredPluginValue(it.enterpriseSetting.value, it.version)
            }.orEmpty(),
            disabledPluginValues = disabledPlugins?.map {
                DisabledPluginValue(it.value)
            }.orEmpty(),
        )
    }

    /**
     * Uses fixed English strings that do not go through i18n, with the DEFAULT restart kind and
     * every list empty.
     */
    private fun composeClearingPayload(): EnterpriseRestartNotificationPayload {
        return EnterpriseRestartNotificationPayload(
            restartKind = EnterpriseRestartNotificationKind.DEFAULT,
            caption = "Please restart your IDE to apply the changes.",
            description = "You have left the organization. Please restart your IDE to finish applying the " +
                "changes to ensure that the IDE runs consistently.",
            requiredPlugins = emptyList(),
            disabledPlugins = emptyList(),
            notDisabledPlugins = emptyList(),
            vmOptions = emptyList(),
            requiredPluginValues = emptyList(),
            disabledPluginValues = emptyList(),
        )
    }

    /**
     * In this older format only required and disabled plugins become PluginInfo sets, with both
     * extra fields null, and toSet drops duplicates. Enabled plugins and VM option values are not
     * carried over; VM options only decide requireIDERestart. A clearing yields a default
     * NotificationPayload().
     */
    fun composeOldNotificationPayload(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates
    ): IntelliJApiNotification {
        val payload = when (updates) {
            is EnterpriseToolUpdates.Clearing -> {
                NotificationPayload()
            }

            is EnterpriseToolUpdates.Update -> {
                val requiredPluginSet = updates.requiredPlugins?.map {
                    PluginInfo(PluginId(it.enterpriseSetting.value), null, null)
                }.orEmpty().toSet()

                val additionalPlugins = updates.disabledPlugins?.map {
                    PluginInfo(PluginId(it.value), null, null)
                }.orEmpty().toSet()

                NotificationPayload(
                    requiredPlugins = requiredPluginSet,
                    disabledAdditionalPlugins = additionalPlugins,
                    requireIDERestart = !updates.vmOptions.isNullOrEmpty() || !updates.predefinedVmOptions.isNullOrEmpty(),
                )
            }
        }

        // productCode is a BuildNumber made from a fixed label, and productName is the tool
        // instance's versionName.
        return IntelliJApiNotification(
            productCode = BuildNumber("Toolbox Enterprise"),
            productName = toolInstance.tool.versionName,
            payload = payload,
            activateTab = null
        )
    }

    /**
     * Adds a newline only before each entry after the first, so the description never starts or
     * ends with one. It stays empty when no detail is appended.
     */
    private fun appendDetail(builder: StringBuilder, detail: String) {
        if (builder.isNotEmpty()) {
            builder.append("\n")
        }
        builder.append(detail)
    }
}
