/*
 * Runs as an install step when a new build of an IntelliJ-based tool replaces a previous one on a
 * channel that has no custom data location. If the previous tool is an InstalledTool, its
 * vmoptions file is copied into the new config directory. Its plugins directory is copied to the
 * new build's plugins directory. If the new config directory did not exist beforehand, a
 * migrate.config marker containing "merge-configs" is written there. Copy failures are logged
 * rather than thrown, so the install still returns the tool.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.intellij.plugins.getIntelliJPluginDirectory
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.IOException

class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val vmOptionsManager: VmOptionsManager,
) : ToolInstaller {
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {

        // Tools without an IntelliJ extension, and channels with an explicit dataLocation, are
        // returned untouched with no copying or marker file.
        if (installedTool.intellijExtension == null || channelState.channel.intellij?.dataLocation != null) return installedTool

        val newConfigDirectory = installedTool.getIntelliJConfigDirectory() ?: return installedTool

        // This check runs before copyVmOptionsFile, which may create this directory. Checking
        // afterwards would see it existing and skip writing the marker.
        val newConfigDirectoryExists = fileSystem.exists(newConfigDirectory)

        // The old plugins directory is null when the previous tool is not an InstalledTool;
        // copyPluginsIfNecessary then logs and does nothing.
        val oldPluginsDirectory = (channelState.tool as? InstalledTool)?.let {
            ToolInstance(channelState.channel, it).getIntelliJPluginDirectory(vmOptionsManager)
        }
        val newPluginsDirectory = ToolInstance(channelState.channel, installedTool).getIntelliJPluginDirectory(vmOptionsManager)

        val oldTool = channelState.tool
        if (oldTool is InstalledTool) {
            copyVmOptionsFile(oldTool, newConfigDirectory, channelState.channel)
        }
        copyPluginsIfNecessary(oldPluginsDirectory, newPluginsDirectory, channelState, installedTool)

        if (!newConfigDirectoryExists) {
            val migrateConfigLocation = newConfigDirectory / "migrate.config"
            Logger.info("Creating '$migrateConfigLocation' for ${channelState.channel.displayNameWithVersion(installedTool)}")
            fileSystem.createDirectories(newConfigDirectory)
            fileSystem.sink(migrateConfigLocation).buffer().use {
                it.writeUtf8("merge-configs")
            }
            Logger.info("Created '$migrateConfigLocation' for ${channelState.channel.displayNameWithVersion(installedTool)}")
        } else {
            Logger.debug("Not creating 'migrate.config' in '$newConfigDirectory' since the directory already exists")
        }

        return installedTool
    }

    /**
     * Guards run in order: both paths known, paths differ, target absent. Only then is the old
     * directory copied, so an existing new plugins directory is never overwritten.
     */
    private fun copyPluginsIfNecessary(
        oldPluginsDirectory: Path?,
        newPluginsDirectory: Path?,
        channelState: ChannelState.Installing,
        installedTool: InstalledTool,
    ) {
        val oldToolMoniker = channelState.channel.displayNameWithVersion(channelState.tool)
        val newToolMoniker = channelState.channel.displayNameWithVersion(installedTool)
        if (oldPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $oldToolMoniker, won't copy plugins")
            return
        }
        if (newPluginsDirectory == null) {
            Logger.debug("Couldn't determine plugins directory for $newToolMoniker, won't copy plugins")
            return
        }

        if (oldPluginsDirectory == newPluginsDirectory) {
            Logger.debug("Plugins directory for $oldToolMoniker and $newToolMoniker is the same '$oldPluginsDirectory', won't copy plugins")
            return
        }

        if (fileSystem.exists(newPluginsDirectory)) {
            Logger.debug("Plugins directory '$newPluginsDirectory' for $newToolMoniker already exists, won't copy plugins")
            return
        }

        Logger.info("Copying plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")

        try {
            fileSystem.copyRecursively(oldPluginsDirectory, newPluginsDirectory)
            Logger.info("Copied plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
        } catch (e: IOException) {
            Logger.warn("Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker: ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Couldn't copy plugins from '$oldPluginsDirectory' for $oldToolMoniker to '$newPluginsDirectory' for $newToolMoniker")
        }
    }

    /**
     * Copies the previous build's vmoptions file into the new config directory unless the channel
     * stores vmoptions in a custom location. A channel without IntelliJ settings is treated as
     * using the default location.
     */
    internal fun copyVmOptionsFile(oldTool: InstalledTool, newConfigDirectory: Path, channel: Channel) {
        val intellij = channel.intellij
        if(intellij != null && !intellij.defaultVmOptionsLocation){
            Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
            return
        }
        val oldVmOptionsPath = ToolInstance(channel, oldTool).vmoptionsPath
        if (oldVmOptionsPath == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool ${ToolInstance(channel, oldTool)}")
            return
        }

        // The file name is kept and only the directory changes. For example, old
        // /a/cfg1/x.vmoptions with new config /a/cfg2 becomes /a/cfg2/x.vmoptions.
        val newVmOptionsPath = newConfigDirectory / oldVmOptionsPath.name
        if (oldVmOptionsPath == newVmOptionsPath) {
            Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldVmOptionsPath")
            return
        }

        try {
            // An existing file in the new location wins and is never replaced by the old one.
            if (fileSystem.exists(newVmOptionsPath)) {
                Logger.info("Tool '${channel.installationDirectory}' will use existing '$newVmOptionsPath', no vmoptions will be copied from the previous version")
                return
            }
            // The target directory may not exist yet for a fresh build, so it is created before
            // copying.
            fileSystem.createDirectories(newConfigDirectory)
            fileSystem.copy(oldVmOptionsPath, newVmOptionsPath)
            Logger.info("Copied '$oldVmOptionsPath' to '$newVmOptionsPath' for tool '${channel.installationDirectory}'")
        } catch (e: IOException) {
            Logger.error("Unable to copy '$oldVmOptionsPath' to '$newVmOptionsPath'. ${e::class.simpleName}: ${e.message}")
        }
    }
}
