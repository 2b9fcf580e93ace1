package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Runs the command-line interface of an installed VS Code-like tool.
 */
interface VSCodeCliRunner {
  /**
   * Whether [command] ran and exited with code 0.
   */
  suspend fun runVSCodeCLICommand(toolInstance: ToolInstance, command: VSCodeCommand): Boolean
}

/**
 * The arguments of one CLI call.
 */
data class VSCodeCommand(val arguments: List<String>) {
  companion object {
    /**
     * Installs the extension [extensionId] from a .vsix file or, given its ID, from the marketplace.
     */
    fun installExtension(extensionId: PluginId, pathOrId: String) = VSCodeCommand(listOf("--install-extension", pathOrId))
  }
}
