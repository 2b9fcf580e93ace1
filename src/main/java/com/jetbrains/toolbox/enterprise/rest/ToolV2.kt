/*
 * Holds one tool's enterprise configuration as read through kotlinx.serialization, and turns it
 * into a readable one-line summary. The JSON key appType maps to toolId, and custom serializers
 * handle the tool id, the build number and the VM options. buildDescription reads only the VM
 * options, the plugin lists, the toolbox settings and the notifications, so pluginRules,
 * vscSettings, ideMode and autoinstalledExtensions never appear in its text.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.VscSetting
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; the nullable ones then stay null, while the
 * option holders and notifications get freshly constructed empty values.
 */
@Serializable
data class ToolV2(
    @SerialName("appType") @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class) val build: BuildNumber,
    val ideMode: EnterpriseIdeMode? = null,
    @Serializable(with = VmOptionsV2Deserializer::class) val vmOptions: VmOptionsV2 = VmOptionsV2(),
    val disabledPlugins: DisabledPluginOptionsV2 = DisabledPluginOptionsV2(),
    val enabledPlugins: EnabledPluginOptionsV2 = EnabledPluginOptionsV2(),
    val pluginRules: List<PluginRule>? = null,
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val vscSettings: List<VscSetting>? = null,
    val autoinstalledExtensions: List<String>? = null,
    val notifications: ToolNotifications = ToolNotifications(),
) {
    /**
     * With compact true, each of the four lists is cut to its first 15 entries, so 40 disabled
     * plugins print as 15; with false, every entry is printed.
     */
    fun buildDescription(compact: Boolean = true): String {
        return buildString {
            append("ToolV2(appType=$toolId; build=$build; ")

            var enterpriseVmOptions = vmOptions.enterpriseVmOptions
            if (compact)
                enterpriseVmOptions = enterpriseVmOptions.take(15)

            var disabledPlugins = disabledPlugins.disabled
            if (compact)
                disabledPlugins = disabledPlugins.take(15)

            // The qualifier this@ToolV2 is needed because the local disabledPlugins declared above
            // shadows the property.
            var notDisabledPlugins = this@ToolV2.disabledPlugins.notDisabled
            if (compact)
                notDisabledPlugins = notDisabledPlugins.take(15)

            var autoInstalledPlugins = enabledPlugins.autoInstalled
            if (compact)
                autoInstalledPlugins = autoInstalledPlugins.take(15)

            // An empty list emits no label at all, and each printed section ends in "; " so the
            // next section or notifications follows directly.
            if (enterpriseVmOptions.isNotEmpty()) {
                append("enterpriseVmOptions=")
                enterpriseVmOptions.forEachIndexed { index, v ->
                    if (index != 0)
                        append(", ")
                    append("[value=${v.option.value}; provisionMode=${v.provisionMode}]")
                }
                append("; ")
            }

            if (disabledPlugins.isNotEmpty()) {
                append("disabledPlugins=")
                disabledPlugins.forEachIndexed { index, v ->
                    if (index != 0)
                        append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")
                }
                append("; ")
            }

            if (notDisabledPlugins.isNotEmpty()) {
                append("notDisabledPlugins=")
                notDisabledPlugins.forEachIndexed { index, v ->
                    if (index != 0)
                        append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")
                }
                append("; ")
            }

            if (autoInstalledPlugins.isNotEmpty()) {
                append("autoInstalledPlugins=")
                autoInstalledPlugins.forEachIndexed { index, v ->
                    if (index != 0)
                        append(", ")

                    // A missing channel or source prints as the text null.
                    append("[value=${v.enterpriseSetting.value}; forced=${v.enterpriseSetting.forced}; url=${v.url}; version=${v.version}; channel=${v.channel?.value}; source=${v.source?.value}]")
                }
                append("; ")
            }

            // A null toolboxSettings is left out entirely.
            toolboxSettings?.let { append("toolboxSettings=$it; ") }

            // Notifications always come last and close the parenthesis opened at the start.
            append("notifications=$notifications)")
        }
    }
}
