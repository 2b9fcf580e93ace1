package com.jetbrains.toolbox.ai.chat

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object ChatDefaults {
  /** The tick of an answer's markdown animation while it is generated (the 50 ms MarkdownConfiguration's default is described for). */
  val ANIMATION_TICK: Duration = 50.milliseconds
}
