/*
 * Holds a set of toggles, timeouts, endpoints and feed choices as one immutable value that
 * kotlinx.serialization reads and writes. Every constructor parameter has a default, so input that
 * lacks a key gets that default. A changed instance is made with the data class copy rather than
 * by mutation. Keys come from @SerialName where one is given, and otherwise from the property name
 * itself, as with enabled, gateway or welcome. Each Duration field goes through
 * DurationAsWholeMillisecondsSerializer, including those whose key has no _ms suffix. The single
 * method only reads one of these fields.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    private val debug_extension_id: Map<String, String> = emptyMap(),

    val jetbrains_account: InternalJetBrainsAccountSettings? = null,

    @SerialName("graphics_api")
    val graphicsApi: GraphicsApi = GraphicsApi.Default,

    @SerialName("reuse_window_timeout_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    private val reuseWindowTimeout: Duration = 30.minutes,

    @SerialName("leftover_grace_duration")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val leftoverGracePeriod: Duration = 30.days,

    @SerialName("statistics_period")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val statisticsPeriod: Duration = 1.hours,
    @SerialName("validate_stats") val validateStats: Boolean = true,

    @SerialName("kitchen_sink")
    private val allowKitchenSink: Boolean = false,

    @SerialName("download_cache_ttl_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val downloadCacheTTL: Duration = 3.days,
    val gateway: Boolean = true,

    @SerialName("available_tools_cache_idle_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val availableToolsCacheIdle: Duration = 10.minutes,

    @SerialName("tool_pending_status_delay_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val toolPendingStatusDelay: Duration = 1.seconds,

    val welcome: Boolean = false,

    @SerialName("show_hidden_tools")
    val showHiddenTools: Boolean = false,

    @SerialName("academy_tab")
    val academyTab: Boolean = false,

    @SerialName("mcp_hub")
    val mcpHub: Boolean = false,

    @SerialName("mcp_station_connect")
    val mcpStationConnect: Int = -1,

    @SerialName("mcp_kitchen_sink")
    val mcpKitchenSink: Boolean = false,

    @SerialName("auth_service_url")
    val authServiceUrl: String? = null,

    @SerialName("jcp_base_url")
    val jcpBaseUrl: String? = null,

    @SerialName("browser_integration")
    val browserIntegration: Boolean = false,

    @SerialName("allowed_browser_extensions")
    val allowedBrowserExtensions: List<String> = emptyList(),

    @SerialName("backup_cache_ttl_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val backupCacheTTL: Duration = 3.days,

    @SerialName("frame_freeze_detect_enabled")
    val frameFreezeDetectEnabled: Boolean = false,

    @SerialName("additional_network_delay")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val additionalNetworkLatency: Duration = Duration.ZERO,

    @SerialName("failed_update_postpone_duration_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val failedUpdatePostponeDuration: Duration = 1.hours,

    @SerialName("failed_self_update_postpone_duration_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val failedSelfUpdatePostponeDuration: Duration = 1.days,

    @SerialName("agent_idle_timeout_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val agentIdleTimeout: Duration = 5.minutes,

    @SerialName("feed_refresh_interval_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val feedRefreshInterval: Duration = 1.hours,

    @SerialName("show_bandwidth_usage")
    val showBandwidthUsage: Boolean = false,

    @SerialName("log_transport_metrics")
    val logTransportMetrics: Boolean = false,

    @SerialName("new_environment_busy_extension_time")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val newEnvironmentFormBusyExtensionTime: Duration = 10.seconds,

    @SerialName("tool_feed_source")
    val toolFeedSource: ToolFeedSource = ToolFeedSource.PRODUCTION,

    @SerialName("plugins_source")
    val pluginsSource: String = "PROD",

    @SerialName("tool_feed_file_path")
    val toolFeedFilePath: String? = null,

    @SerialName("tool_feed_url")
    val toolFeedUrl: String? = null,

    @SerialName("advanced_ide_directory_management_enabled")
    val advancedIDEDirectoryManagementEnabled: Boolean = false,

    @SerialName("enable_license_ui")
    val enableLicenseUI: Boolean = false,

    @SerialName("use_modern_client_connection_flow")
    val useModernClientConnectionFlow: Boolean = true,

    @SerialName("use_symmetrical_animated_border_style")
    val useSymmetricalAnimatedBorderStyle: Boolean = true,

    @SerialName("highlight_recompositions")
    val highlightRecompositions: Boolean = false,

    @SerialName("enable_jbides_rd_integration")
    val enableJbidesRdIntegration: Boolean = false,

    @SerialName("detect_tools_freezes")
    val detectToolsFreezes: Boolean = false,

    @SerialName("daemon_recovery_report_dismissed")
    val daemonRecoveryReportDismissed: Boolean = false,

    @SerialName("file_upload_consent_granted")
    val fileUploadConsentGranted: Boolean = false,

    @SerialName("wide_mode")
    val multiWindowMode: Boolean = false,

    @SerialName("show_ai_chat")
    val showAiChat: Boolean = false,

    @SerialName("use_next_gen_widget")
    val useNextGenWidget: Boolean = false,

    @SerialName("station_mode")
    val isToolboxStationModeEnabled: Boolean = false,
) {
    // Returns the value read from the station_mode key, which is false when that key is absent
    // from the input.
    fun isStationMode(): Boolean = isToolboxStationModeEnabled
}
