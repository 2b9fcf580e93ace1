package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider

/**
 * The tool manager for code that is built before it: [Initializer], created when the app's
 * container starts, hands the tool manager over once it exists.
 */
object LazyToolManagerProvider : ToolManagerProvider {
  @Volatile
  private var instance: ToolManager? = null

  override val toolManager: ToolManager
    get() = checkNotNull(instance) { "The tool manager is not created yet" }

  class Initializer(toolManager: ToolManager) {
    init {
      instance = toolManager
    }
  }
}
