/*
 * Resets an IntelliJ-channel tool instance to defaults. It deletes the plugins directory, then
 * trims the vmoptions file down to the system properties that name IDE directories. It then swaps
 * each IntelliJ channel extension for a fresh default one and passes the updated instance to the
 * configurator, whose result is returned. Non-IntelliJ instances come back unchanged.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.plugins.getIntelliJPluginsPath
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
) : ResetToolSettingsHandler {
    override val priority: ResetToolSettingsHandler.Priority = ResetToolSettingsHandler.Priority.HIGH

    override suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance {
        toolInstance.channel.intellij ?: return toolInstance

        removePluginsDirectory(toolInstance)

        // Plugins are already deleted at this point, so an instance without a vmoptions path loses
        // its plugins but keeps its extension and skips reconfiguration.
        val vmOptionsPath = toolInstance.vmoptionsPath ?: return toolInstance

        vmOptionsManager.edit(vmOptionsPath) {
            // keep only the system properties that point to IDE directories
            val oldVmOptionsArguments = ideaDirectories.keys.mapNotNull {
                getSystemProperty(it)
            }

            // Clearing must follow the read above; otherwise the directory properties to be kept
            // are gone before they are collected.
            clear()
            applyVmOptions(oldVmOptionsArguments)
        }

        val newChannel = toolInstance.channel.copy(
            extensions = toolInstance.channel.extensions.map {
                when (it) {
                    is IntelliJChannelExtension -> IntelliJChannelExtension()
                    else -> it
                }
            }
        )

        return configurator.configure(toolInstance.copy(channel = newChannel))
    }

    private fun removePluginsDirectory(toolInstance: ToolInstance) {
        val pluginsLocation = toolInstance.tool.getIntelliJPluginsPath() ?: return
        try {
            if (fileSystem.exists(pluginsLocation))
                fileSystem.deleteRecursively(pluginsLocation)
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove '$pluginsLocation'")
        }
    }
}
