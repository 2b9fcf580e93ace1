/*
 * Holds one tool's enterprise configuration (application type, build, VM options, plugin lists and
 * rules, settings and notifications) as a serializable record, and renders it as a readable
 * one-line summary. Missing fields fall back to empty option objects or null. buildDescription
 * picks four lists, optionally truncates them, then appends each non-empty one in a fixed order,
 * followed by the optional settings and the notifications.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.VscSetting
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class ToolV2(
    val appType: ApplicationType,
    val build: BuildNumber,
    @Serializable(VmOptionsV2Deserializer::class)
    val vmOptions: VmOptionsV2 = VmOptionsV2(),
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
     * plugins print only the first 15, with no marker that any were dropped.
     */
    fun buildDescription(compact: Boolean = true) = buildString {
        append("ToolV2(").append("appType=$appType; ").append("build=$build; ")
        val enterpriseVmOptions = if (compact) vmOptions.enterpriseVmOptions.take(15) else vmOptions.enterpriseVmOptions
        val disabledPlugins = if (compact) disabledPlugins.disabled.take(15) else disabledPlugins.disabled
        // The local disabledPlugins above shadows the property, so this@ToolV2 is needed to reach
        // the property's notDisabled list.
        val notDisabledPlugins =
            if (compact) this@ToolV2.disabledPlugins.notDisabled.take(15) else this@ToolV2.disabledPlugins.notDisabled
        val autoInstalledPlugins =
            if (compact) enabledPlugins.autoInstalled.take(15) else enabledPlugins.autoInstalled
        with(enterpriseVmOptions) {
            // An empty list is skipped entirely, label included, so the summary names only lists
            // that have entries.
            if (isNotEmpty()) {
                append("enterpriseVmOptions=")
                forEachIndexed { index, v ->
                    if (index != 0) append(", ")
                    append("[value=${v.option.value}; provisionMode=${v.provisionMode}]")
                }
                append("; ")
            }
        }
        with(disabledPlugins) {
            if (isNotEmpty()) {
                append("disabledPlugins=")
                forEachIndexed { index, v ->
                    if (index != 0) append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")
                }
                append("; ")
            }
        }
        with(notDisabledPlugins) {
            if (isNotEmpty()) {
                append("notDisabledPlugins=")
                forEachIndexed { index, v ->
                    if (index != 0) append(", ")
                    append("[value=${v.value}; forced=${v.forced}]")
                }
                append("; ")
            }
        }
        with(autoInstalledPlugins) {
            if (autoInstalledPlugins.isNotEmpty()) {
                append("autoInstalledPlugins=")
                forEachIndexed { index, v ->
                    if (index != 0) append(", ")
                    val value = v.enterpriseSetting.value
                    val forced = v.enterpriseSetting.forced
                    val url = v.url
                    val version = v.version ?: "null"
                    val channel = v.channel
                    val source = v.source
                    append("[value=$value; forced=$forced; url=$url; version=$version; channel=$channel; source=$source]")
                }
                append("; ")
            }
        }
        // toolboxSettings appears only when non-null, while notifications is always written last
        // and closes the parenthesis.
        toolboxSettings?.let { append("toolboxSettings=$it; ") }
        append("notifications=$notifications").append(")")
    }
}
