package com.jetbrains.toolbox.process

/** Accepts a string and does nothing with it. */
internal val NonNullStringConsumerAlt: (String) -> Unit = { _ ->
  }
