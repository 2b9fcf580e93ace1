package com.jetbrains.toolbox.tools.model

/**
 * Resets the settings one feature keeps for a tool to their defaults. Handlers run by [priority],
 * each on the result of the one before.
 */
interface ResetToolSettingsHandler {
  val priority: Priority
    get() = Priority.DEFAULT

  suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance

  /**
   * Declared from highest to lowest, so sorting by it runs the most important handlers first.
   */
  enum class Priority {
    HIGHEST,
    HIGH,
    DEFAULT,
    LOW,
  }
}
