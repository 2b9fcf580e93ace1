/*
 * Resets an IntelliJ-based tool instance to default settings. Non-IntelliJ channels are returned
 * untouched. Otherwise the plugins directory is deleted first and the vmoptions file is cut down
 * to the directory system properties. The IntelliJ channel extension is then swapped for a default
 * one, and the result goes to the configurator for reconfiguration.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.ideaDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJResetSettingsHandler(
    private val fileSystem: FileSystem,
    private val vmOptionsManager: VmOptionsManager,
    private val configurator: IntelliJConfigurator,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
): ResetToolSettingsHandler {
    override val priority = ResetToolSettingsHandler.Priority.HIGH

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.channel.intellij == null) {
            return toolInstance
        }
        removePluginsDirectory(toolInstance)

        // Plugins are already removed by this point, so a tool without a vmoptions path loses its
        // plugins but is returned unreconfigured.
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return toolInstance
        vmOptionsManager.edit(vmoptionsPath) { retainIdeaVmOptions() }

        val toolWithEmptyExtension = toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map {
                    // Only IntelliJ extensions are replaced; all others keep their value and
                    // order.
                    if (it is IntelliJChannelExtension) IntelliJChannelExtension() else it
                }
            )
        )
        return configurator.reconfigure(toolWithEmptyExtension)
    }

    private suspend fun removePluginsDirectory(toolInstance: ToolInstance) {
        val path = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return
        try {
            if (fileSystem.exists(path)) {
                fileSystem.deleteRecursively(path)
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove '$path'")
        }
    }

    private fun VmOptionsEditor.retainIdeaVmOptions() {
        // Values are read before clear() wipes them; keys with no value set are dropped.
        val optionsToRetain = ideaDirectories.keys.mapNotNull { getSystemProperty(it) }
        clear()
        this.applyVmOptions(optionsToRetain)
    }
}
