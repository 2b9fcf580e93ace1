package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/** Whether the windows draw gradients on their background. */
@Serializable
enum class BackgroundEffects {
  AlwaysOn,
  AlwaysOff;

  fun toBoolean(): Boolean = this == AlwaysOn

  companion object {
    fun of(enabled: Boolean): BackgroundEffects = if (enabled) AlwaysOn else AlwaysOff
  }
}
