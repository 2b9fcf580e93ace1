/*
 * Holds internal settings as an immutable kotlinx.serialization data class in which every
 * constructor property has a default, so stored data missing any key still decodes. Duration
 * fields go through DurationAsWholeMillisecondsSerializer, and @SerialName keys map stored names
 * onto the property names.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours

@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    private val debug_extension_id: Map<String, String> = mapOf(),
    val jetbrains_account: InternalJetBrainsAccountSettings? = null,
    @SerialName("graphics_api") val graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("reuse_window_timeout_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val reuseWindowTimeout: Duration = 30.days,
    @SerialName("leftover_grace_duration") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val leftoverGracePeriod: Duration = 30.days,
    @SerialName("statistics_period") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val statisticsPeriod: Duration = 1.hours,
    @SerialName("kitchen_sink") val allowKitchenSink: Boolean = false,
    @SerialName("use_staging") val useStaging: Boolean = false,
    @SerialName("download_cache_ttl_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val downloadCacheTTL: Duration = 3.days,
    @SerialName("validate_stats") val validateStats: Boolean = true,
    @SerialName("show_hidden_tools") val showHiddenTools: Boolean = false,
    @SerialName("browser_integration") val browserIntegration: Boolean = false,
    @SerialName("allowed_browser_extensions") val allowedBrowserExtensions: List<String> = listOf(),
    @SerialName("backup_cache_ttl_ms") @Serializable(with = DurationAsWholeMillisecondsSerializer::class) val backupCacheTTL: Duration = 3.days,
    @SerialName("frame_freeze_detect_enabled") val frameFreezeDetectEnabled: Boolean = false,
) {
    // A computed getter with no backing field, so it is not serialized and always returns false
    // whatever the stored data holds.
    val gateway: Boolean
        get() = false
}
