/*
 * Builds a speed from an integer rate, measured over one second.
 */
package com.jetbrains.toolbox.common.ai

import kotlin.time.DurationUnit
import kotlin.time.toDuration

val Int.charactersPerSecond: TextGenerationSpeed get() {
    return TextGenerationSpeed(toDouble(), 1.toDuration(DurationUnit.SECONDS))
}
