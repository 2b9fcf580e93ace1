/*
 * Declares a sealed configurator type whose defaults are a fixed localized "Configuring…" display
 * name and DEFAULT priority.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

sealed interface ToolConfigurator {
  val displayName: StateFlow<LocalizableString> get() = SingleStateFlow(trl("Configuring…"))
  val priority: Priority get() = Priority.DEFAULT

  /**
   * Levels run from highest to lowest, so ordinal order matches priority order.
   */
  enum class Priority {
    HIGHEST,
    HIGH,
    DEFAULT,
    LOW
  }
}
