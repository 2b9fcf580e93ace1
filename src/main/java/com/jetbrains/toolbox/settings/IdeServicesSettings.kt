/*
 * Stores the IDE services settings as a serializable record with one timeout, written under its
 * SerialName key through DurationAsWholeMillisecondsSerializer.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Without the stored key, the timeout decodes to two minutes.
 */
@Serializable
data class IdeServicesSettings(
    @SerialName("intellij_wait_for_close_timeout")
    @Serializable(DurationAsWholeMillisecondsSerializer::class)
    val intellijWaitForCloseTimeout: Duration = 2.minutes
)
