package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ToolboxApplication

/**
 * Outcome of creating the application: exit the process, or run it.
 */
sealed class ToolboxApplicationCreationResult {
  /**
   * The [ToolboxApplication] cannot be started and the process should exit.
   */
  data object ShouldExit : ToolboxApplicationCreationResult()

  /**
   * The [ToolboxApplication] was successfully created.
   */
  data class Success(val toolboxApplication: ToolboxApplication): ToolboxApplicationCreationResult()
}
