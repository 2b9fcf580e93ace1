/*
 * Holds the enterprise-managed Toolbox settings decoded from JSON with kotlinx.serialization, each
 * wrapped in EnterpriseToolboxSetting. Keys missing from the input fall back to the constructor
 * defaults. Most wrappers default to null, meaning the key was absent. The two interval settings
 * are read from keys ending in "Seconds" and converted to Duration by
 * DurationAsWholeSecondsSerializer.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.time.Duration

/**
 * Only three settings have non-null defaults, each with false as the second argument:
 * showJetBrainsAccountLogin starts true, allowUnmanagedIdeInstallation starts false, and
 * dynamicCustomHeadersSettings starts with a null value. customSettings keeps raw JsonElement
 * values, and pluginSettings nests payloads under two string keys.
 */
@Serializable
data class EnterpriseToolboxSettings(
    val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    @SerialName("settingsUpdateIntervalSeconds")
    val settingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
    @SerialName("forcedSettingsUpdateIntervalSeconds")
    val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
    val showJetBrainsAccountLogin: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(
        value = true,
        false,
    ),
    val customSettings: Map<String, JsonElement> = emptyMap(),
    val enableGatewayIntegration: EnterpriseToolboxSetting<Boolean>? = null,
    val enableToolboxPlugins: EnterpriseToolboxSetting<Boolean>? = null,
    val allowUnmanagedIdeInstallation: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(false, false),
    val dynamicCustomHeadersSettings: EnterpriseToolboxSetting<DynamicCustomHeadersSettings?> = EnterpriseToolboxSetting(null, false),
    val updateToolboxPluginsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val multiWindowMode: EnterpriseToolboxSetting<Boolean>? = null,
    val pluginSettings: Map<String, Map<String, ToolboxPluginSettingsPayload>>? = null
)
