/*
 * Adds or refreshes a ShellLauncherToolExtension on a tool instance, using the extension the
 * factory builds from the matching entry in the current available-tools state.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

class ShellLauncherConfigurator(
    private val extensionFactory: ShellLaunchersToolExtensionFactory,
    private val availableToolsProvider: AvailableToolProvider,
) : OsIntegration, ToolInstallConfigurator, ToolUpdateConfigurator {

    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.HIGHEST

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val tool = toolInstance.tool
        // The instance is returned unchanged when its tool id has no available entry or the
        // factory returns null, so nothing is added in either case.
        val availableTool = availableToolsProvider.state.value.tools[tool.toolId] ?: return toolInstance
        val newExtension = extensionFactory.createFrom(availableTool.tool) ?: return toolInstance

        // When the tool already has a ShellLauncherToolExtension, only its baseName is replaced
        // and its other fields are kept. A new extension is appended only when none exists.
        val updatedTool = if (tool.extensions.any { it is ShellLauncherToolExtension }) {
            tool.copy(extensions = tool.extensions.map {
                if (it is ShellLauncherToolExtension) {
                    it.copy(
                        baseName = newExtension.baseName,
                    )
                } else {
                    it
                }
            })
        } else {
            tool.copy(extensions = tool.extensions + newExtension)
        }
        return toolInstance.copy(tool = updatedTool)
    }
}
