/*
 * Adds or refreshes a shell launcher extension on an installed tool, based on the matching entry
 * in the current available-tools state. The factory builds the extension from that available tool.
 * The tool instance comes back as a modified copy.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

class ShellLauncherConfigurator(
    private val extensionFactory: ShellLaunchersToolExtensionFactory,
    private val availableToolsProvider: AvailableToolProvider
): UniversalToolConfigurator, OsIntegration
{

    override val priority: ToolConfigurator.Priority get() = ToolConfigurator.Priority.HIGHEST

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val installedTool = toolInstance.tool

        // A tool whose id is absent from the available-tools snapshot, or for which the factory
        // returns null, comes back unchanged.
        val availableTool = availableToolsProvider.state.value.tools[installedTool.toolId] ?: return toolInstance
        val extension = extensionFactory.createFrom(availableTool.tool) ?: return toolInstance

        // Refresh the base name of an existing shell launcher extension, or attach a new one
        val tool = if (installedTool.extensions.any { it is ShellLauncherToolExtension }) {
            // Only baseName is taken from the fresh extension; the existing name is kept, and
            // other extensions stay as they are.
            installedTool.copy(extensions = installedTool.extensions.map { ext ->
                if (ext is ShellLauncherToolExtension) {
                    ext.copy(baseName = extension.baseName)
                } else {
                    ext
                }
            })
        }
        else {
            installedTool.copy(extensions = installedTool.extensions + extension)
        }

        return toolInstance.copy(tool = tool)
    }
}
