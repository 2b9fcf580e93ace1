package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What is shown under an environment's name.
 */
sealed class EnvironmentDescription {
  /**
   * A text, or nothing when [text] is null.
   */
  class General(val text: LocalizableString?) : EnvironmentDescription()

  /**
   * A failure, shown with its details.
   */
  class Error(val error: Throwable) : EnvironmentDescription()

  /**
   * Work in progress. Unless [indeterminate], [progressState] holds the share done, from 0 to 1.
   */
  class Progress(val description: LocalizableString, val indeterminate: Boolean) : EnvironmentDescription() {
    val progressState: MutableStateFlow<Double?> = MutableStateFlow(null)
  }
}
