/*
 * Accumulates streamed response text immutably: each append returns a new copy with extended
 * content and updated speed.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.rhizome.WallClockEntity
import kotlin.time.Duration
import kotlin.time.Instant

internal data class ChatResponseStrip(
    val speed: TextGenerationSpeed = TextGenerationSpeed(0.0, Duration.ZERO),
    val content: String = "",
    private val createdAt: Instant = WallClockEntity.now(),
) {
    fun append(message: String): ChatResponseStrip {
        val now = WallClockEntity.now()
        // Speed uses the pre-append text and time since the previous append; createdAt then moves
        // to now.
        return ChatResponseStrip(
            speed = TextGenerationSpeed.calculate(content, now - createdAt, speed, 0.5),
            content = content + message,
            createdAt = now,
        )
    }
}
