/*
 * Holds internal switches, account sections and timing limits that kotlinx.serialization reads
 * from and writes to a keyed document. Annotated properties use their @SerialName as the key,
 * while the others, such as gateway, keep their Kotlin names. Every property has a default, so a
 * document with missing keys still decodes. The first eight properties are var and can change
 * after decoding, and the rest are fixed once built.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each Duration goes through DurationAsWholeMillisecondsSerializer and is stored as a millisecond
 * count. For example, the 30-day default becomes 2,592,000,000 and the 1-hour statisticsPeriod
 * becomes 3,600,000, even under keys that lack an _ms suffix.
 */
@Serializable
data class InternalSettings(
  var enabled: Boolean = false,
  var debug_extension_id: Map<String, String> = emptyMap(),
  @SerialName("build_for_installed") var showInstalledBuild: Boolean = false,
  @SerialName("build_for_manually_installed") var showManuallyInstalledBuild: Boolean = false,
  var jetbrains_account: InternalJetBrainsAccountSettings? = null,
  var space_account: SpaceAccountSettings? = null,
  @SerialName("graphics_api") var graphicsApi: GraphicsApi = GraphicsApi.Default,
  @SerialName("intellij_notifications") var intelliJNotifications: Boolean? = null,
  @SerialName("reuse_window_timeout_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val reuseWindowTimeout: Duration = 30.days,
  @SerialName("leftover_grace_duration")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val leftoverGracePeriod: Duration = 30.days,
  @SerialName("statistics_period")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val statisticsPeriod: Duration = 1.hours,
  @SerialName("kitchen_sink") val allowKitchenSink: Boolean = false,
  @SerialName("use_staging") val useStaging: Boolean = false,
  @SerialName("download_cache_ttl_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val downloadCacheTTL: Duration = 3.days,
  @SerialName("validate_stats") val validateStats: Boolean = true,
  @SerialName("use_new_install_location") val useNewInstallLocation: Boolean = true,
  @SerialName("verbose_http_logging") val verboseHttpLoggingEnabled: Boolean = false,
  @SerialName("migration") val migrationEnabled: Boolean = true,
  val gateway: Boolean = false,
  @SerialName("backup_cache_ttl_ms")
  @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
  val backupCacheTTL: Duration = 3.days,
)
