package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key or an empty object still decodes, with zero timeouts
 * and no keystore. Durations are stored as whole milliseconds, e.g. 1.5 seconds becomes 1500.
 */
@Serializable
data class NetworkSettings(
    /**
     * Maximum duration of waiting for a download, serialized as whole milliseconds
     */
    @SerialName("download_timeout")
    @Serializable(DurationAsWholeMillisecondsSerializer::class)
    val timeout: Duration = 0.seconds,

    /**
     * Maximum duration of waiting for establishing connection, serialized as whole milliseconds
     */
    @SerialName("connect_timeout")
    @Serializable(DurationAsWholeMillisecondsSerializer::class)
    val connectTimeout: Duration = 0.seconds,

    /**
     * Custom keystore settings
     */
    val keystore: KeystoreSettings? = null
)
