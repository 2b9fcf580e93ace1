/*
 * Deletes the unpacked folders of the plugins listed in the channel's enterprise config from the
 * IDE plugins directory, then returns the tool instance with those required plugins removed
 * through EnterpriseToolInstanceUpdater. Folders are deleted only when the channel also has
 * intellij settings, but the updater runs for any instance that has an enterprise config.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Removes IDE plugins installed by Toolbox Enterprise
 */
class EnterpriseRequiredPluginsCleanupStep(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Without an enterprise config the instance is returned as is, and the updater is not
        // called.
        val enterpriseConfig = toolInstance.channel.enterprise ?: return toolInstance

        if (toolInstance.channel.intellij != null) {
            enterpriseConfig.enterpriseInstalledPlugins.forEach {
                // The directory is resolved once per plugin; when it is null that plugin's folder
                // is left in place, yet the plugin is still removed from the instance at the end.
                val pluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return@forEach

                // A plugin with no unpacked folder name gets a null path and nothing is deleted
                // for it.
                val pluginPath = it.unpackedPluginFolderName?.let { name -> pluginsDirectory.resolve(name) }

                // A failed delete is only logged, so the loop moves on to the next plugin.
                try {
                    if (pluginPath != null && fileSystem.exists(pluginPath)) {
                        fileSystem.deleteRecursively(pluginPath)
                    }
                } catch (e: Exception) {
                    Logger.error(e, "Can't delete installed TBE plugin from $pluginPath")
                }
            }
        }

        // Runs even when some folders could not be deleted.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }
}
