/*
 * Holds application UI state for serialization: screen stacks and window timestamps, each keyed by
 * string, with defaults so partial input still decodes.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Both maps default to empty, so input missing either field decodes without error.
 */
@Serializable
data class ApplicationState(
    val navigationStacks: Map<String, List<Screen>> = emptyMap(),
    private val windows: Map<String, WindowState> = emptyMap(),
) {
    @Serializable
    data class Screen(val url: String, val title: LocalizableStringDto)

    /**
     * Each instant defaults to null and is read and written through
     * InstantAsEpochSecondsSerializer.
     */
    @Serializable
    data class WindowState(
        @Serializable(with = InstantAsEpochSecondsSerializer::class)
        private val closedAt: Instant? = null,
        @Serializable(with = InstantAsEpochSecondsSerializer::class)
        private val minimizedAt: Instant? = null,
        @Serializable(with = InstantAsEpochSecondsSerializer::class)
        private val deactivatedAt: Instant? = null
    )
}
