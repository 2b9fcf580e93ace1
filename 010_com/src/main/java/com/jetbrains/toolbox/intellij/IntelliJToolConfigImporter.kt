/*
 * Migrates settings from a previously installed IntelliJ-based tool into a newly installed one, as
 * a ToolInstaller step that returns the tool unchanged. install skips tools that are not
 * IntelliJ-based and channels with their own data location. When an old installed tool exists, it
 * copies that tool's vmoptions file, then stops if the old tool used a non-default config
 * directory. Otherwise it copies the old plugins directory into a new one that does not exist yet,
 * and writes a migrate.config marker into a freshly created config directory. No copy overwrites
 * an existing file, and copy failures are logged rather than thrown.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath

import java.io.IOException

import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

import org.tinylog.kotlin.Logger

/**
 * All paths come from the injected resolver, and every read and write goes through the injected
 * fileSystem.
 */
class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) : ToolInstaller {

    /**
     * Always returns the same installedTool it receives, so its only effect is on disk. Each early
     * return skips every later step, so the order matters: the vmoptions copy runs before the
     * non-default config check and is kept even when that check returns.
     */
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        // this only applies to IntelliJ-based tools
        if (installedTool.intellijExtension == null) {
            return installedTool
        }

        // nothing to import when the channel uses its own data location
        if (channelState.channel.intellij?.dataLocation != null) {
            return installedTool
        }

        // config directory of the new tool; it may already exist, so it is not blindly overwritten
        val newConfigDirectory = installedTool.getIntelliJConfigDirectory()
            ?: return installedTool

        // This is captured before copyVmOptionsFile runs, because that call may create
        // newConfigDirectory. Checking later would treat a directory this importer just made as
        // pre-existing and skip the marker.
        val newConfigDirectoryExists = fileSystem.exists(newConfigDirectory)

        (channelState.tool as? InstalledTool)?.let {
            // copy vmopts file
            copyVmOptionsFile(it, newConfigDirectory, channelState.channel)

            val intellijExtension = it.intellijExtension
            val defaultConfigDirectories = intellijExtension?.defaultConfigDirectories
            // default config directory of the old tool, if known
            val defaultConfigDirectory =
                if (intellijExtension == null || defaultConfigDirectories == null) null else defaultConfigDirectories.config.expanded

            val configurationDirectoryPath =
                intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(ToolInstance(channelState.channel, it))
            // This whole block is skipped when the channel's current tool is not an InstalledTool,
            // so a first install goes straight to the plugins and marker steps.
            if (configurationDirectoryPath != defaultConfigDirectory) {
                // do not import configuration when the old tool uses a non-default config directory
                return installedTool
            }
        }

        // This is null when there is no installed old tool, which makes copyPluginsIfNecessary log
        // and skip the copy.
        val oldPluginsDirectory =
            (channelState.tool as? InstalledTool)?.let { intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(ToolInstance(channelState.channel, it)) }

        val newPluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(ToolInstance(channelState.channel, installedTool))
        copyPluginsIfNecessary(oldPluginsDirectory, newPluginsDirectory, channelState, installedTool)

        // `newConfigDirectory` might point to an existing directory
        if (!newConfigDirectoryExists) {
            val migrateConfigFile = newConfigDirectory.resolve("migrate.config")

            Logger.info("Creating '$migrateConfigFile' for ${channelState.channel displayNameWithVersion installedTool}")
            fileSystem.createDirectories(newConfigDirectory)

            // The file holds only the text merge-configs, and use closes the sink even if writing
            // throws.
            fileSystem.sink(migrateConfigFile).buffer().use {
                it.writeUtf8("merge-configs")
            }

            Logger.info("Created '$migrateConfigFile' for ${channelState.channel displayNameWithVersion installedTool}")
        } else {
            Logger.debug("Not creating 'migrate.config' in '$newConfigDirectory' since the directory already exists")
        }

        return installedTool
    }

    /**
     * Copies only when both directories are known, they differ, and the new one does not exist
     * yet, so an existing plugins set is never merged into or replaced.
     */
    private fun copyPluginsIfNecessary(
        oldPluginsDirectory: Path?,
        newPluginsDirectory: Path?,
        channelState: ChannelState.Installing,
        installedTool: InstalledTool
    ) {
        val oldToolMoniker = channelState.channel displayNameWithVersion channelState.tool
        val newToolMoniker = channelState.channel displayNameWithVersion installedTool

        if (oldPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $oldToolMoniker, won't copy plugins")
        } else if (newPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $newToolMoniker, won't copy plugins")
        } else if (oldPluginsDirectory == newPluginsDirectory) {
            Logger.debug("Plugins directory for $oldToolMoniker and $newToolMoniker is the same '$oldPluginsDirectory', won't copy plugins")
        } else {
            if (fileSystem.exists(newPluginsDirectory)) {
                // if plugins directory already exists we won't copy the old plugins over
                Logger.debug("Plugins directory '$newPluginsDirectory' for $newToolMoniker already exists, won't copy plugins")
            } else {
                Logger.info("Copying plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
                try {
                    // An IOException is logged as a warning, and any other exception is logged as
                    // an error with its stack trace. Neither stops install from going on to the
                    // marker step.
                    fileSystem.copyRecursively(oldPluginsDirectory, newPluginsDirectory)
                    Logger.info("Copied plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
                } catch (e: IOException) {
                    Logger.warn("Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker: ${e.message}")
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
                }
            }
        }
    }

    internal fun copyVmOptionsFile(oldTool: InstalledTool, newConfigDirectory: Path, channel: Channel) {

        val ide = channel.intellij
        // A null intellij section counts as the default location, so the copy goes ahead.
        if (ide != null && !ide.defaultVmOptionsLocation) {
            Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
            return
        }

        val toolInstance = ToolInstance(channel, oldTool)
        val oldVmOptionsPath = toolInstance.vmoptionsPath
        if (oldVmOptionsPath == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool $toolInstance")
            return
        }

        // Keeps the old file name but places it under the new config directory, e.g.
        // <oldConfig>/x.vmoptions becomes <newConfig>/x.vmoptions. Equal paths mean both tools
        // share one config directory.
        val newVmOptionsPath = newConfigDirectory.resolve(oldVmOptionsPath.name)
        if (oldVmOptionsPath == newVmOptionsPath) {
            Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldVmOptionsPath")
            return
        }

        try {
            // DO NOT overwrite the existing file because content of 'newVmOptionsPath' should be preserved
            if (fileSystem.exists(newVmOptionsPath)) {
                Logger.info("Tool '${channel.installationDirectory}' will use existing '$newVmOptionsPath', no vmoptions will be copied from the previous version")
                return
            }
            // This is needed because the new config directory may not exist yet during install,
            // which is why install records its existence beforehand.
            fileSystem.createDirectories(newConfigDirectory)
            fileSystem.copy(oldVmOptionsPath, newVmOptionsPath)
            Logger.info("Copied '$oldVmOptionsPath' to '$newVmOptionsPath' for tool '${channel.installationDirectory}'")
        } catch (e: IOException) {
            // Only IOException is caught here, so other exceptions propagate to install.
            Logger.error("Unable to copy '$oldVmOptionsPath' to '$newVmOptionsPath'. ${e::class.simpleName}: ${e.message}")
        }
    }
}
