package com.jetbrains.toolbox.manager.tool

/**
 * Gives the tool manager to code that is built before it (or that the tool manager itself needs),
 * so the two do not have to be created together.
 */
interface ToolManagerProvider {
  val toolManager: ToolManager
}
