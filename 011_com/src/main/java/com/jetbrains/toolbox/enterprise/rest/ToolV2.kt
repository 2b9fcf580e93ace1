/*
 * Holds one tool's enterprise configuration as a serializable record: application type, build, VM
 * option changes, plugin lists, optional toolbox settings and notifications. buildDescription
 * turns it into a one-line string for display. It appends the fields in a fixed order, writes each
 * non-empty list as "name=entries; " and always ends with notifications and a closing parenthesis.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * The defaults let serialized input leave out the option, plugin and notification blocks;
 * toolboxSettings is then null.
 */
@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications()
) {
    /**
     * Example: with 20 vmOptionsToAdd and compact true, only entries 0 to 14 are written, and
     * nothing marks the five that were dropped.
     */
    @Suppress(names = ["DuplicatedCode"])
    fun buildDescription(
        compact: Boolean = true
    ): String {
        val strBuilder = java.lang.StringBuilder()

        // appType and build are always written first, and every later section ends in "; ", so the
        // output stays well formed whichever sections are skipped.
        strBuilder.append("ToolV2(appType=$appType; build=$build; ")

        // In compact mode only the first 15 entries of each list are described
        val vmOptionsToAddList = if (compact) vmOptions.vmOptionsToAdd.take(15) else vmOptions.vmOptionsToAdd
        val vmOptionsToRemoveList = if (compact) vmOptions.vmOptionsToRemove.take(15) else vmOptions.vmOptionsToRemove

        val disabledPluginsList = if (compact) disabledPlugins.disabled.take(15) else disabledPlugins.disabled
        val notDisabledPluginsList = if (compact) disabledPlugins.notDisabled.take(15) else disabledPlugins.notDisabled

        val autoInstalledPluginsList = if (compact) enabledPlugins.autoInstalled.take(15) else enabledPlugins.autoInstalled
        // An empty list is skipped entirely. Example: one entry "-Xmx2g" with forced true gives
        // "vmOptionsToAdd=[value=-Xmx2g; forced=true]; ".
        if (vmOptionsToAddList.isNotEmpty()) {
            strBuilder.append("vmOptionsToAdd=")
            vmOptionsToAddList.forEachIndexed { index, settings ->
                if (index != 0) strBuilder.append(", ")
                strBuilder.append("[value=${settings.value}; forced=${settings.forced}]")
            }
            strBuilder.append("; ")
        }

        if (vmOptionsToRemoveList.isNotEmpty()) {
            strBuilder.append("vmOptionsToRemove=")
            vmOptionsToRemoveList.forEachIndexed { index, setting ->
                if (index != 0) strBuilder.append(", ")
                // Entries to remove are appended with their own string form, not as a value/forced
                // pair.
                strBuilder.append(setting)
            }
            strBuilder.append("; ")
        }

        if (disabledPluginsList.isNotEmpty()) {
            strBuilder.append("disabledPlugins=")
            disabledPluginsList.forEachIndexed { index, settings ->
                if (index != 0) strBuilder.append(", ")
                strBuilder.append("[value=${settings.value}; forced=${settings.forced}]")
            }
            strBuilder.append("; ")
        }

        if (notDisabledPluginsList.isNotEmpty()) {
            strBuilder.append("notDisabledPlugins=")
            notDisabledPluginsList.forEachIndexed { index, settings ->
                if (index != 0) strBuilder.append(", ")
                strBuilder.append("[value=${settings.value}; forced=${settings.forced}]")
            }
            strBuilder.append("; ")
        }

        if (autoInstalledPluginsList.isNotEmpty()) {
            strBuilder.append("autoInstalledPlugins=")
            autoInstalledPluginsList.forEachIndexed { index, plugin ->
                if (index != 0) strBuilder.append(", ")
                // Auto-installed plugins add url, version, channel and source after the
                // value/forced pair of their enterprise setting.
                strBuilder.append("[value=${plugin.enterpriseSetting.value}; forced=${plugin.enterpriseSetting.forced}; url=${plugin.url}; version=${plugin.version}; channel=${plugin.channel}; source=${plugin.source}]")
            }
            strBuilder.append("; ")
        }

        // This section is written only when settings are present, using their own string form.
        toolboxSettings?.let { settings ->
            strBuilder.append("toolboxSettings=$settings; ")
        }

        // Notifications are always written last and close the parenthesis opened at the start.
        strBuilder.append("notifications=$notifications)")

        return strBuilder.toString()
    }
}
