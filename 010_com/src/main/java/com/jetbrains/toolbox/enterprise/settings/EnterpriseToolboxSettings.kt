/*
 * Models enterprise-managed Toolbox settings as a serializable data class; each setting is
 * optional and stays null when the input omits it.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * Both interval durations are read and written under the settingsUpdateIntervalSeconds and
 * forcedSettingsUpdateIntervalSeconds keys and converted by DurationAsWholeSecondsSerializer.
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
)
