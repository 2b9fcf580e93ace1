/*
 * Builds the restart notification sent when enterprise settings change an IDE's VM options or
 * plugins. composeNotificationPayload dispatches on the update kind. An Update is reduced to four
 * things: a forced or default kind, a translated caption chosen by how many categories changed, a
 * newline-separated details text, and lists of plugin ids and VM option values. A Clearing yields
 * a fixed payload with empty lists. composeOldNotificationPayload maps the same updates into an
 * IntelliJApiNotification; only the Update path uses the translator.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.DisabledPluginValue
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationKind
import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates.Update
import com.jetbrains.toolbox.enterprise.RequiredPluginValue
import com.jetbrains.toolbox.enterprise.VmOptionValue
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Holds no state besides the translator, so its methods can be called in any order and any number
 * of times.
 */
class EnterpriseRestartNotificationPayloadComposer(private val i18n: I18n) {

    /**
     * A when expression without else must be exhaustive, so Update and Clearing are the only cases
     * this must handle.
     */
    fun composeNotificationPayload(updates: EnterpriseToolUpdates): EnterpriseRestartNotificationPayload =
        when (updates) {
            is Update -> composeUpdatePayload(updates)
            is EnterpriseToolUpdates.Clearing -> composeClearingPayload()
        }

    private fun composeUpdatePayload(updates: Update): EnterpriseRestartNotificationPayload {
        // One forced entry in any of the four lists forces the whole restart. For example, three
        // unforced VM options plus one forced disabled plugin give FORCE_RESTART. Null lists add
        // nothing, and predefined VM options never affect this flag.
        var shouldBeForced = false
        val vmOptions = updates.vmOptions
        if (vmOptions != null) {
            for (option in vmOptions) {
                shouldBeForced = shouldBeForced or option.provisionMode.isForced
            }
        }

        val disabledPlugins = updates.disabledPlugins
        if (disabledPlugins != null) {
            for (plugin in disabledPlugins) {
                shouldBeForced = shouldBeForced or plugin.forced
            }
        }

        val notDisabledPlugins = updates.notDisabledPlugins
        if (notDisabledPlugins != null) {
            for (plugin in notDisabledPlugins) {
                shouldBeForced = shouldBeForced or plugin.forced
            }
        }

        val requiredPlugins = updates.requiredPlugins
        if (requiredPlugins != null) {
            for (plugin in requiredPlugins) {
                shouldBeForced = shouldBeForced or plugin.enterpriseSetting.forced
            }
        }

        // Null and empty lists count the same here, so an empty list adds no caption category and
        // no detail line.
        val hasVmOptions = !updates.vmOptions.isNullOrEmpty()
        val hasPredefinedVmOptions = !updates.predefinedVmOptions.isNullOrEmpty()
        val hasDisabledPlugins = !updates.disabledPlugins.isNullOrEmpty()
        val hasNotDisabledPlugins = !updates.notDisabledPlugins.isNullOrEmpty()
        val hasRequiredPlugins = !updates.requiredPlugins.isNullOrEmpty()

        // Only options whose provision mode is an add or a remove operation are named; an option
        // that is neither appears in no detail line. When vmOptions is null, both strings are
        // null.
        val needToApplyVmOptions = updates.vmOptions?.filter { it.provisionMode.isAddOperation }?.joinToString(", ") { it.option.value }
        val needToRemoveVmOptions = updates.vmOptions?.filter { it.provisionMode.isRemoveOperation }?.joinToString(", ") { it.option.value }
        // Each joined string is non-null whenever the matching has flag is true, which is what
        // lets the details block use !! on them.
        val needToDisablePlugins = updates.disabledPlugins?.joinToString(", ") { it.value }
        val needToEnablePlugins = updates.notDisabledPlugins?.joinToString(", ") { it.value }
        val needToInstallPlugins = updates.requiredPlugins?.joinToString(", ") { it.enterpriseSetting.value }

        // Predefined and ordinary VM options count as one category, so predefined options alone, or
        // predefined options plus ordinary VM options, still get the VM Options caption.
        val updatesCount = listOf(hasVmOptions || hasPredefinedVmOptions, hasDisabledPlugins, hasNotDisabledPlugins, hasRequiredPlugins).count { it }

        // With disabled and required plugins both present, updatesCount is 2, so the generic
        // caption is used. With only predefined VM options, the count is 1 and the VM Options
        // caption is chosen. The else branch is reached only when nothing changed.
        val caption = when {
            updatesCount > 1 -> i18n.tr("Please restart your IDE to apply the changes.")
            hasVmOptions || hasPredefinedVmOptions -> i18n.tr("Please restart your IDE to apply the VM Options.")
            hasDisabledPlugins -> i18n.tr("Please restart your IDE to disable the plugins.")
            hasNotDisabledPlugins -> i18n.tr("Please restart your IDE to enable the plugins.")
            hasRequiredPlugins -> i18n.tr("Please restart your IDE to install the plugins.")
            else -> i18n.tr("Please restart your IDE to apply the changes.")
        }

        // Detail lines appear in a fixed order: install, disable, enable, VM options applied, VM
        // options removed. The text stays empty if none apply.
        val details = buildString {
            if (hasRequiredPlugins) {
                appendDetail(i18n.tr("The following plugins will be installed: {{requiredPlugins}}.", "requiredPlugins" to needToInstallPlugins!!))
            }
            if (hasDisabledPlugins) {
                appendDetail(i18n.tr("The following plugins will be disabled: {{disabledPlugins}}.", "disabledPlugins" to needToDisablePlugins!!))
            }
            if (hasNotDisabledPlugins) {
                appendDetail(i18n.tr("The following plugins will be enabled: {{notDisabledPlugins}}.", "notDisabledPlugins" to needToEnablePlugins!!))
            }
            // The filtered string must also be non-empty, so a vmOptions list holding only
            // removals produces no applied line, and the reverse holds for the removed line.
            if (hasVmOptions && !needToApplyVmOptions.isNullOrEmpty()) {
                appendDetail(i18n.tr("The following VM Options will be applied: {{vmOptions}}.", "vmOptions" to needToApplyVmOptions))
            }
            if (hasVmOptions && !needToRemoveVmOptions.isNullOrEmpty()) {
                appendDetail(i18n.tr("The following VM Options will be removed: {{vmOptions}}.", "vmOptions" to needToRemoveVmOptions))
            }
            // Predefined options get a line only when there are no ordinary VM options. With
            // vmOptions adding -Xmx2g and predefined -Xms1g, the details name only -Xmx2g,
            // although both still go into addedVmOptions.
            if (!hasVmOptions && hasPredefinedVmOptions) {
                appendDetail(i18n.tr("The following VM Options will be applied: {{vmOptions}}.", "vmOptions" to updates.predefinedVmOptions?.joinToString(", ")!!))
            }
        }

        val kind = if (shouldBeForced) EnterpriseRestartNotificationKind.FORCE_RESTART else EnterpriseRestartNotificationKind.DEFAULT

        // This add-only filter matches the one used for the details text, and the combined list
        // built below becomes the payload's addedVmOptions.
        val vmOptionsToAdd: List<String> = updates.vmOptions.orEmpty().filter { it.provisionMode.isAddOperation }.map { it.option.value }

        // Added options are followed by the predefined ones
        val predefinedVmOptions: List<VmOptionValue> = (vmOptionsToAdd + updates.predefinedVmOptions.orEmpty()).map { value ->
            VmOptionValue(
                value = value,
            )
        }
        val vmOptionsToRemove: List<VmOptionValue> = updates.vmOptions.orEmpty().filter { it.provisionMode.isRemoveOperation }.map { option ->
            VmOptionValue(
                value = option.option.value,
            )
        }
        // The version stays null when the update carries none.
        val enterpriseRequiredPlugins: List<RequiredPluginValue> = updates.requiredPlugins.orEmpty().map { plugin ->
            RequiredPluginValue(
                id = plugin.enterpriseSetting.value,
                version = plugin.version?.value,
            )
        }
        val enterpriseDisabledPluginsValue: List<DisabledPluginValue> = updates.disabledPlugins.orEmpty().map { plugin ->
            DisabledPluginValue(
                id = plugin.value,
            )
        }

        // Required and disabled plugin ids are sent twice, as plain strings and as enterprise
        // values; not-disabled plugins are sent only as plain strings.
        return EnterpriseRestartNotificationPayload(
            kind = kind,
            requiredPlugins = updates.requiredPlugins.orEmpty().map { it.enterpriseSetting.value },
            disabledPlugins = updates.disabledPlugins.orEmpty().map { it.value },
            notDisabledPlugins = updates.notDisabledPlugins.orEmpty().map { it.value },
            addedVmOptions = predefinedVmOptions,
            removedVmOptions = vmOptionsToRemove,
            enterpriseRequiredPlugins = enterpriseRequiredPlugins,
            enterpriseDisabledPlugins = enterpriseDisabledPluginsValue,
            caption = caption,
            details = details,
        )
    }

    /**
     * Caption and details here are literal text and are not passed through i18n. The kind is
     * always DEFAULT and every list is empty.
     */
    private fun composeClearingPayload(): EnterpriseRestartNotificationPayload =
        EnterpriseRestartNotificationPayload(
            requiredPlugins = emptyList(),
            disabledPlugins = emptyList(),
            notDisabledPlugins = emptyList(),
            addedVmOptions = emptyList(),
            removedVmOptions = emptyList(),
            enterpriseRequiredPlugins = emptyList(),
            enterpriseDisabledPlugins = emptyList(),
            kind = EnterpriseRestartNotificationKind.DEFAULT,
            caption = "Please restart your IDE to apply the changes.",
            details = "You have left the organization. Please restart your IDE to finish applying the changes to ensure that the IDE runs consistently."
        )

    /**
     * In this format, plugin versions are always null and toSet collapses duplicate ids.
     * Not-disabled plugins and the VM option values themselves are not carried. addVmOptions is
     * true when either VM option list is non-null, even if empty. A Clearing uses the
     * NotificationPayload defaults.
     */
    fun composeOldNotificationPayload(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ) =
        IntelliJApiNotification(
            toolbox = BuildNumber("Toolbox Enterprise"),
            product = toolInstance.tool.versionName,
            payload = when (updates) {
                is Update -> NotificationPayload(
                    installedPlugins = updates.requiredPlugins?.map { plugin ->
                        PluginInfo(
                            id = PluginId(plugin.enterpriseSetting.value),
                            version = null
                        )
                    }?.toSet().orEmpty(),

                    disabledPlugins = updates.disabledPlugins?.map { plugin ->
                        PluginInfo(
                            id = PluginId(plugin.value),
                            version = null
                        )
                    }?.toSet().orEmpty(),

                    addVmOptions = updates.vmOptions != null || updates.predefinedVmOptions != null,
                )

                is EnterpriseToolUpdates.Clearing -> NotificationPayload()
            }
        )

    /**
     * The newline goes only between details, so the text never starts or ends with a separator.
     */
    private fun StringBuilder.appendDetail(detail: String) {
        if (isNotEmpty()) {
            append("\n")
        }
        append(detail)
    }
}
