package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Deserializable model for IntelliJ based IDEs
 */
@Serializable
data class IntelliJApiNotification(
    @Deprecated(
        message = "This field is moved to payload for newer ide versions, from 223",
        level = DeprecationLevel.WARNING
    )
    private val build: BuildNumber,
    @Deprecated(
        message = "This field is moved to payload for newer ide versions, from 223",
        level = DeprecationLevel.WARNING
    )
    private val version: String,
    /**
     * Optional; null when the notification carries no payload.
     */
    private val payload: NotificationPayload? = null,

    @SerialName("heartbeatMillis")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val heartbeatPeriod: Duration = 10.seconds
)
