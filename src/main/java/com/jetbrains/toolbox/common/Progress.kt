package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * A running action's progress: its state (title, kind, steps, cancel and finish flags) and the
 * completed fraction, 0..1.
 */
interface Progress {
  val state: StateFlow<ProgressState>
  val value: StateFlow<Float>

  /** Asks the action to stop; [title] says so to the user. */
  fun cancel(title: LocalizableString)

  /** How the progress is shown: as a fraction, as running without one, or not at all. */
  enum class ProgressType {
    NORMAL,
    INDETERMINATE,
    HIDDEN,
  }
}
