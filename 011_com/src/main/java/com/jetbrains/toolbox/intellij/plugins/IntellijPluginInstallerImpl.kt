/*
 * Installs an unpacked IntelliJ plugin by moving its single top-level folder into the plugins
 * directory of a tool instance. installPlugin first rejects tools that are not IntelliJ-based,
 * then gets the folder from getPluginFolder and resolves the plugins directory. The file work runs
 * on the IO dispatcher: it deletes any existing target, deletes a differently named earlier copy
 * recorded by enterprise settings, and then moves the folder into place. Every failure path logs
 * and returns null; on success the new plugin folder path is returned.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class IntellijPluginInstallerImpl(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : IntellijPluginInstaller {
    override suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        downloadedPluginPath: Path
    ): Path? {
        if (toolInstance.tool.intellijExtension == null) {
            Logger.warn("Plugin installation is not supported for non-intellij based tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return null
        }
        Logger.info("Begin plugin $pluginId installation located at $downloadedPluginPath for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // A null result means the unpacked location did not hold exactly one directory, so there
        // is nothing to install.
        val pluginFolder = getPluginFolder(downloadedPluginPath) ?: return null

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)

        if (pluginsPath == null) {
            Logger.warn("Can't locate plugins directory for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return null
        }

        // The folder name is kept, so an unpacked folder named foo-plugin ends up at
        // plugins/foo-plugin.
        val targetFolder = pluginsPath / pluginFolder.name

        return withContext(Dispatchers.IO) {
            try {
                // Clearing the target first means the move lands on an empty location. okio's
                // deleteRecursively does not fail when the path is missing by default.
                fileSystem.deleteRecursively(targetFolder)

                val foundPluginInfo = toolInstance.channel.enterprise?.enterpriseInstalledPlugins?.firstOrNull {
                    it.pluginId == pluginId
                }

                // Remove a previously installed copy that was unpacked under a different folder name
                foundPluginInfo?.let {
                    // The earlier copy's recorded folder name can differ from the new one. If the
                    // names match, the deletion above has already removed it.
                    pluginsPath.resolve(it.unpackedPluginFolderName).also { currentTargetFolder ->
                        if (currentTargetFolder != targetFolder) {
                            fileSystem.deleteRecursively(currentTargetFolder)
                        }
                    }
                }

                // The parent is never null because the target is a direct child of pluginsPath.
                fileSystem.createDirectories(targetFolder.parent!!)
                safeAtomicMove(fileSystem, pluginFolder, targetFolder)
            } catch (t: Exception) {
                // Any exception from the deletions or the move is logged, and the method returns
                // null instead of throwing.
                Logger.warn(t, "Failed to install plugin $pluginFolder located at $downloadedPluginPath ($t)")
                return@withContext null
            }

            Logger.info("Finished plugin $pluginId installation into $targetFolder for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return@withContext targetFolder
        }
    }

    // The unpacked plugin is expected to contain exactly one directory
    private fun getPluginFolder(downloadedPluginFileUnpacked: Path): Path? {
        // listOrNull gives null for a missing or non-directory path. orEmpty then turns that into
        // an empty list, which singleOrNull rejects.
        val pluginFiles = fileSystem.listOrNull(downloadedPluginFileUnpacked).orEmpty()
        val pluginFolder = pluginFiles.singleOrNull()
        // Two entries, or a single regular file, both fail this check.
        if (pluginFolder == null || fileSystem.metadataOrNull(pluginFolder)?.isDirectory != true) {
            Logger.warn("Unpacked plugin contains incorrect number of files: $pluginFiles")
            return null
        }
        return pluginFolder
    }
}
