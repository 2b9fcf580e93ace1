/*
 * Holds, as immutable data classes, what a settings screen for one installed tool displays: its
 * channel, install location, update policy and choices, version pinning, readiness to update and a
 * configuration section. Nested classes group related values, and nullable fields mark values that
 * may be absent, such as a location error, a custom name or IntelliJ-specific settings.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolSettingsViewState(
        val channelId: ChannelId,
        val installLocation: InstallLocation,
        val installUpdatesAutomatically: Boolean,
        val updateToOptions: List<UpdateOption>,
        val selectedUpdateToOption: Int,
        val keepUsingVersionToggle: Boolean,
        val keepUsingVersionName: String?,
        val configurationSection: ConfigurationSection,
        val readyToUpdate: Boolean) {
    data class UpdateOption(val order: Int, val text: String, val description: String, val warning: Boolean)
    data class InstallLocation(val fullPath: String, val displayPath: String, val errorMessage: String?)
    /**
     * The section is always present, while its IntelliJ settings, shell script and split-mode flag
     * may each be null.
     */
    data class ConfigurationSection(val displayName: String?,
                                    val runAsAdmin: Boolean,
                                    val runInSplitMode: Boolean?,
                                    val intellijSettings: IntelliJSettings?,
                                    val resetAllSettingsToolName: String,
                                    val shellScript: ShellScript?)
    data class ShellScript(val name: String?, val defaultName: String)

    /**
     * xmx is nullable but defaultXmx is not, so a value is still available when no xmx is set.
     */
    data class IntelliJSettings(val defaultSettingsLocationToolName: String,
                                val defaultSettingsLocation: String,
                                val useDefaultVmOptions: Boolean,
                                val xmx: String?,
                                val defaultXmx: String,
                                val dataLocation: String,
                                val reasonForNoCustomVmOptions: String?)
}
