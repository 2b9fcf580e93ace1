package com.jetbrains.toolbox.markdown.configuration

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import kotlin.ranges.ClosedRange
import kotlin.ranges.coerceIn
import kotlin.time.Duration

/**
 * Animation applied when streaming a single markdown element (block or inline).
 */
sealed interface MarkdownElementAnimation {
    /** Materializes instantly with no intermediate states. */
    data object Snap : MarkdownElementAnimation

    /** Fade animation over a fixed duration. */
    sealed interface Fade : MarkdownElementAnimation {
        val duration: Duration

        data class Block(
            override val duration: Duration
        ) : Fade

    }

    /**
     * Reveals markdown content progressively, as if typing.
     */
    sealed interface Typing : MarkdownElementAnimation {
        val speedIn: ClosedRange<TextGenerationSpeed>
        val delayIn: ClosedRange<Duration>
        val durationIn: ClosedRange<Duration>
        val prefetch: Int

        /**
         * Speed is clamped into speedIn first, so an out-of-range speed animates as its nearest
         * bound; an empty speedIn range makes coerceIn throw.
         */
        fun charactersPer(tick: Duration, speed: TextGenerationSpeed): Double =
            speed.coerceIn(speedIn).per(tick)

        /**
         * The clamped speed's value for the chunk length is clamped again into delayIn, so even an
         * empty chunk waits at least delayIn.start.
         */
        fun delayPer(chunk: CharSequence, speed: TextGenerationSpeed): Duration =
            speed.coerceIn(speedIn).per(chunk.length).coerceIn(delayIn)

        /**
         * Same computation as delayPer, but bounded by durationIn instead.
         */
        fun durationPer(chunk: CharSequence, speed: TextGenerationSpeed): Duration =
            speed.coerceIn(speedIn).per(chunk.length).coerceIn(durationIn)

        /** Reveal one line at a time. */
        data class PerLine(
            override val speedIn: ClosedRange<TextGenerationSpeed>,
            override val durationIn: ClosedRange<Duration>,
            override val delayIn: ClosedRange<Duration>,
            override val prefetch: Int
        ) : Typing

        /** Reveal one chunk at a time. */
        data class PerChunk(
            override val speedIn: ClosedRange<TextGenerationSpeed>,
            override val durationIn: ClosedRange<Duration>,
            override val delayIn: ClosedRange<Duration>,
            override val prefetch: Int
        ) : Typing

    }
}
