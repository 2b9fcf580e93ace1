package com.jetbrains.toolbox.ai.chat

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object ChatDefaults {
    /** The tick of the typing animation of an answer in progress. */
    val ANIMATION_TICK: Duration = 50.milliseconds
}
