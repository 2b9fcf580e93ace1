/*
 * Holds internal settings as a serializable data class, with several JSON keys renamed from their
 * property names through SerialName. Every property has a default, so keys missing from the input
 * decode to those defaults.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable Booleans default to null, which keeps "not set" apart from false. The two durations
 * are stored as Long milliseconds: 14 days gives 1,209,600,000 and 30 days gives 2,592,000,000.
 */
@Serializable
data class InternalSettings(
    var enabled: Boolean = false,
    var debug_extension_id: Map<String, String> = emptyMap(),
    @SerialName("build_for_installed")
    var showInstalledBuild: Boolean = false,
    @SerialName("build_for_manually_installed")
    var showManuallyInstalledBuild: Boolean = false,
    var jetbrains_account: InternalJetBrainsAccountSettings? = null,
    var space_account: SpaceAccountSettings? = null,
    @SerialName("force_use_cdn")
    var forceUseCdnInternal: Boolean? = null,
    @SerialName("force_use_internal_feed")
    var forceUseFeedInternal: Boolean? = null,
    @SerialName("graphics_api")
    var graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("intellij_notifications")
    var intelliJNotifications: Boolean? = null,
    @SerialName("reuse_window_timeout_ms")
    val reuseWindowTimeoutMillis: Long = Duration.ofDays(14).toMillis(),
    @SerialName("leftover_grace_duration")
    val leftoverGracePeriodDuration: Long = Duration.ofDays(30).toMillis(),
)
