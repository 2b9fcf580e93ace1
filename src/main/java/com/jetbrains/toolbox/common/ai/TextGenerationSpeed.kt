/*
 * Measures text output speed as characters over an observed duration. Speeds can be scaled and
 * summed like weighted samples, then compared or converted into counts and times.
 */
package com.jetbrains.toolbox.common.ai

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class TextGenerationSpeed(private val characters: Double, private val observation: Duration) : Comparable<TextGenerationSpeed> {
    companion object {
        val ZERO = TextGenerationSpeed(0.0, 1.toDuration(DurationUnit.MILLISECONDS))

        /**
         * Combines the previous speed, scaled by [weight], with the speed observed for [text] over [duration].
         */
        fun calculate(text: String, duration: Duration, previous: TextGenerationSpeed?, weight: Double): TextGenerationSpeed {
            val current = TextGenerationSpeed(text.length.toDouble(), duration)
            // With weight 0.5, a previous speed of 100 chars over 2 s plus a current one of 30
            // chars over 1 s gives 80 chars over 2 s, or 40 chars/s. A null previous yields the
            // current speed alone.
            return previous?.times(weight)?.plus(current) ?: current
        }
    }

    @Transient
    private val charactersPerSecond = characters / observation.toDouble(DurationUnit.SECONDS)

    fun per(duration: Duration): Double {
        return duration.toDouble(DurationUnit.SECONDS) * charactersPerSecond
    }

    fun per(characters: Int): Duration {
        // Time needed for the given count, e.g. 120 characters at 40 per second is 3 s.
        return (characters / charactersPerSecond).toDuration(DurationUnit.SECONDS)
    }

    operator fun times(multiplier: Double): TextGenerationSpeed {
        return TextGenerationSpeed(characters * multiplier, observation * multiplier)
    }

    operator fun plus(other: TextGenerationSpeed): TextGenerationSpeed {
        return TextGenerationSpeed(characters + other.characters, observation + other.observation)
    }

    override fun compareTo(other: TextGenerationSpeed): Int {
        return charactersPerSecond.compareTo(other.charactersPerSecond)
    }

    override fun toString(): String {
        return "TextGenerationSpeed(characters=$characters, charactersPerSecond=$charactersPerSecond, observation=$observation)"
    }
}
