/*
 * Immutable snapshot of the settings screen for one installed tool, holding its update channel,
 * update behaviour, the list of update targets and the selected one as an Int. Nested data classes
 * group the configuration section, an optional shell script and optional IntelliJ memory and
 * location settings. Nullable fields let parts be absent.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolSettingsViewState(
    val channelId: ChannelId,
    val installUpdatesAutomatically: Boolean,
    val updateToOptions: List<UpdateOption>,
    val selectedUpdateToOption: Int,
    val keepUsingVersionToggle: Boolean,
    val keepUsingVersionName: String?,
    val configurationSection: ConfigurationSection,
) {
    /**
     * One entry in updateToOptions, with an order value, display text, a description and a warning
     * flag.
     */
    data class UpdateOption(
        val order: Int,
        val text: String,
        val description: String,
        val warning: Boolean
    )

    /**
     * intellijSettings and shellScript are nullable, so a tool's configuration may lack either
     * part.
     */
    data class ConfigurationSection(
        val displayName: String?,
        val fullInstallLocation: String,
        val displayInstallLocation: String,
        val runAsAdmin: Boolean,
        val intellijSettings: IntelliJSettings?,
        val resetAllSettingsToolName: String,
        val shellScript: ShellScript?
    )

    /**
     * name may be null, while defaultName is always set.
     */
    data class ShellScript(
        val name: String?,
        val defaultName: String
    )

    data class IntelliJSettings(
        val defaultSettingsLocationToolName: String,
        val defaultSettingsLocation: String,
        val useDefaultVmOptions: Boolean,
        val xmx: String?,
        val defaultXmx: String,
        val dataLocation: String,
        val reasonForNoCustomVmOptions: String?
    )
}
