/*
 * Holds internal settings as one immutable value that kotlinx.serialization reads and writes, with
 * a default for every property so that keys missing from the input fall back to those defaults.
 * Duration properties go through DurationAsWholeMillisecondsSerializer, and most properties are
 * mapped to snake_case keys with @SerialName.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InternalSettings(
  val enabled: Boolean = false,
  private val debug_extension_id: Map<String, String> = mapOf(),
  val jetbrains_account: InternalJetBrainsAccountSettings? = null,
  @SerialName("graphics_api")
  val graphicsApi: GraphicsApi = GraphicsApi.Default,
  @SerialName("reuse_window_timeout_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val reuseWindowTimeout: Duration = 30.days,
  @SerialName("leftover_grace_duration")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val leftoverGracePeriod: Duration = 30.days,
  @SerialName("statistics_period")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val statisticsPeriod: Duration = 1.hours,
  @SerialName("kitchen_sink")
  private val allowKitchenSink: Boolean = false,
  @SerialName("use_staging")
  val useStaging: Boolean = false,
  @SerialName("download_cache_ttl_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val downloadCacheTTL: Duration = 3.days,
  val gateway: Boolean = true,
  val welcome: Boolean = false,
  @SerialName("show_hidden_tools")
  val showHiddenTools: Boolean = false,
  @SerialName("browser_integration")
  val browserIntegration: Boolean = false,
  @SerialName("allowed_browser_extensions")
  val allowedBrowserExtensions: List<String> = emptyList(),
  @SerialName("backup_cache_ttl_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val backupCacheTTL: Duration = 3.days,
  @SerialName("frame_freeze_detect_enabled")
  val frameFreezeDetectEnabled: Boolean = false,
  @SerialName("wide_mode")
  val wideMode: Boolean = false,
  @SerialName("additional_network_delay")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val additionalNetworkLatency: Duration = Duration.ZERO,
  @SerialName("show_bandwidth_usage")
  val showBandwidthUsage: Boolean = false,
)
