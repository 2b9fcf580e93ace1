/*
 * Immutable accumulator for streamed reply text that also tracks generation speed; each append
 * returns a new strip rather than changing this one.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.rhizome.WallClockEntity
import kotlin.time.Duration
import kotlin.time.Instant

internal data class ChatResponseStrip(
    val speed: TextGenerationSpeed = TextGenerationSpeed(0.0, Duration.ZERO, null),
    val content: String = "",
    private val createdAt: Instant = WallClockEntity.now()
) {
    fun append(message: String): ChatResponseStrip {
        // now becomes the next createdAt, so each speed update measures only the time since the
        // previous append, using the content before this message.
        val now = WallClockEntity.now()
        return ChatResponseStrip(
            TextGenerationSpeed.calculate(content, now - createdAt, speed, 0.5),
            content + message,
            now
        )
    }
}
