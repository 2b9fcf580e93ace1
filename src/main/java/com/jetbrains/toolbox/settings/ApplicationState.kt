/*
 * Serializable UI state: ordered screen lists and per-window timestamps, each keyed by a string,
 * with times written as epoch seconds.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Both maps default to empty, so input lacking either field still decodes.
 */
@Serializable
data class ApplicationState(
    val navigationStacks: Map<String, List<Screen>> = emptyMap(),
    private val windows: Map<String, WindowState> = emptyMap(),
) {
    /**
     * When navigationTitle is absent it takes the value of title.
     */
    @Serializable
    data class Screen(val url: String, val title: LocalizableStringDto, val navigationTitle: LocalizableStringDto = title)

    /**
     * Each timestamp defaults to null, so an empty object decodes to a window with no recorded
     * events.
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
