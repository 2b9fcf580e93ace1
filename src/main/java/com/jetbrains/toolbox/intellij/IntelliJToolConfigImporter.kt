/*
 * After a new IDE build is installed, this code carries settings over from the previous build of
 * the same channel. It copies the vmoptions file into the new config directory, copies the plugins
 * directory, and copies the disabled-plugins file for both the monolith and the frontend directory
 * resolvers. It then calls populateMigrateConfig when the new build is a first install, or when
 * the old build used its default config directory. Each copy step leaves an existing target
 * untouched. IOExceptions from these copies are logged rather than thrown, so a failed copy does
 * not stop the remaining steps.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.plugins.getDisabledPluginsPath
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import java.io.IOException

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * The main resolver is used for the plugins, configuration and disabled-plugins paths. The
 * frontend resolver is used only for the second disabled-plugins copy.
 */
class IntelliJToolConfigImporter(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val frontendIntellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val vmOptionsManager: VmOptionsManager
) : ToolPostInstaller, ToolInstaller {
    /**
     * Installing is passed straight to execute, so installing and post-installing do the same
     * migration.
     */
    override suspend fun install(tool: InstalledTool, state: ChannelState.Installing): InstalledTool = execute(tool, state)

    /**
     * Always returns installedTool unchanged, and its work is done only on the file system. The
     * early returns skip every step for unknown tools, for channels whose config directories are
     * overridden, and for builds that declare no default config directory.
     */
    override suspend fun execute(installedTool: InstalledTool, channelState: ChannelState.HasTargetBuild): InstalledTool {

        //can't determine migrate configs for unknown tools
        installedTool.intellijExtension ?: return installedTool

        //if a user specified directories explicitly - don't touch them and leave IDEA
        //to prompt for importing settings on first bootstraping
        channelState.channel.intellij?.configDirectoriesOverride?.let { return installedTool }

        //if there are no controlling directories information are available in the newly installed version -
        //just leave.
        val newConfigDirectory = installedTool.intellijExtension?.defaultConfigDirectories?.config?.expanded ?: return installedTool

        val newConfigDirectoryExists = fileSystem.exists(newConfigDirectory)

        // channelState.tool holds the build being replaced. When it is not an InstalledTool, the
        // vmoptions copy and the default-directory check below are skipped.
        val oldTool = channelState.tool as? InstalledTool
        if (oldTool != null) {
            copyVmOptionsFile(oldTool, newConfigDirectory, channelState.channel)
        }

        // The old instance is derived separately from oldTool and may be null on its own. When it
        // is null, the plugins copy finds no old directory and returns, and both disabled-plugins
        // copies are skipped.
        val oldToolInstance: ToolInstance? = channelState.toToolInstanceOrNull()
        val newToolInstance = ToolInstance(channelState.channel, installedTool)

        val oldPluginsDirectory = oldToolInstance?.let { intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(it) }
        val newPluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(newToolInstance)

        copyPluginsIfNecessary(oldPluginsDirectory, newPluginsDirectory, channelState, installedTool)

        if (oldToolInstance != null) {
            // Runs once per resolver, so the monolith and frontend layouts each get their own
            // disabled-plugins file.
            copyDisabledPluginFile(oldToolInstance, newToolInstance, this.intellijDirectoriesPathResolver)
            copyDisabledPluginFile(oldToolInstance, newToolInstance, this.frontendIntellijDirectoriesPathResolver)
        }

        //There was no previous version of the tool, so it was installed from scratch
        if (oldTool == null) {
            fileSystem.populateMigrateConfig(newConfigDirectory, channelState.channel.displayNameWithVersion(installedTool))
            return installedTool
        }

        //retrieve the location of the old config directory and check if it was overridden in the settings
        val oldIntellijExtension = oldTool.intellijExtension

        val defaultConfigDirectory = oldIntellijExtension?.defaultConfigDirectories?.config?.expanded

        // The resolver returns the directory actually in use, taking channel settings into
        // account. If it differs from the declared default, the old build ran from a custom
        // location, and no migrate config is populated for the new build.
        val oldConfigDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(ToolInstance(channelState.channel, oldTool))

        if (oldConfigDirectory != defaultConfigDirectory) {
            return installedTool
        }

        //the old tool used its default config directory
        fileSystem.populateMigrateConfig(newConfigDirectory, channelState.channel.displayNameWithVersion(installedTool))

        return installedTool
    }

    /**
     * Copies only when both directories are known, differ, and the new one does not exist yet, so
     * a populated directory is never merged into. IOException is logged as a warning, and any
     * other exception is logged as an error with its stack trace. Nothing propagates to execute.
     */
    private fun copyPluginsIfNecessary(oldPluginsDirectory: Path?, newPluginsDirectory: Path?, channelState: ChannelState.HasTargetBuild, installedTool: InstalledTool) {

        // The old moniker comes from channelState.tool, which may not be an InstalledTool. It is
        // used only in log text.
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
     * Returns without copying when the channel's intellij settings say vmoptions live in a custom
     * location. When the channel has no intellij settings, the location is treated as the default.
     */
    @VisibleForTesting
    internal suspend fun copyVmOptionsFile(
        oldTool: InstalledTool,
        newConfigDirectory: Path,
        channel: Channel
    ) {

        val intellij = channel.intellij

        if (intellij != null) {
            if (!intellij.defaultVmOptionsLocation) {
                Logger.debug("There is no need to copy vmoptions as it is located in a custom location")
                return
            }
        }

        val toolInstance = ToolInstance(channel, oldTool)
        val oldVmOptionsPath = toolInstance.vmoptionsPath
        if (oldVmOptionsPath == null) {
            Logger.warn("Unable to get vmoptions file path for previous version of tool $toolInstance")
            return
        }

        // Keeps the old file name but places it in the new config directory. For example, old
        // /cfg/A/x.vmoptions with new directory /cfg/B gives /cfg/B/x.vmoptions. If both resolve
        // to the same path, nothing is done.
        val newVmOptionsPath = newConfigDirectory.resolve(oldVmOptionsPath.name)
        if (oldVmOptionsPath == newVmOptionsPath) {
            Logger.debug("vmoptions path has not changed for the tool '${channel.installationDirectory}': $oldVmOptionsPath")
            return
        }

        try {
            //just leave if there is a vmoptions file in the target already
            if (fileSystem.exists(newVmOptionsPath)) {
                Logger.info("Tool '${channel.installationDirectory}' will use existing '$newVmOptionsPath', no vmoptions will be copied from the previous version")
                return
            }

            // The options are parsed from the old file and written through edit, rather than
            // copied byte for byte.
            val vmOptionsProvider = vmOptionsManager.createProvider(oldVmOptionsPath)

            vmOptionsManager.edit(newVmOptionsPath) {
                applyVmOptions(vmOptionsProvider.options)
            }

            Logger.info("Copied '$oldVmOptionsPath' to '$newVmOptionsPath' for tool '${channel.installationDirectory}'")
        } catch (e: IOException) {
            // Only IOException is caught here, so any other failure propagates out of execute.
            Logger.error("Unable to copy '$oldVmOptionsPath' to '$newVmOptionsPath'. ${e::class.simpleName}: ${e.message}")
        }
    }

    /**
     * The label depends only on the resolver's runtime type and is used only in log messages.
     */
    @VisibleForTesting
    internal suspend fun copyDisabledPluginFile(
        oldToolInstance: ToolInstance,
        newToolInstance: ToolInstance,
        intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
    ) {
        val label = if (intellijDirectoriesPathResolver is FrontendIntellijDirectoriesPathResolverImpl) "frontend" else "monolith"
        Logger.info("Copying disabled plugins txt for $label")
        val oldDisabledPluginsPath = oldToolInstance.getDisabledPluginsPath(intellijDirectoriesPathResolver)
        val newDisabledPluginsPath = newToolInstance.getDisabledPluginsPath(intellijDirectoriesPathResolver)

        if (oldDisabledPluginsPath == null) {
            Logger.warn("Unable to get disabled plugins txt file path for previous version under $oldDisabledPluginsPath")
            return
        }

        if (newDisabledPluginsPath == null) {
            Logger.warn("Unable to get disabled plugins txt file path for new version under $newDisabledPluginsPath")
            return
        }

        try {
            // The two existence checks make the copy happen only when the old file exists and the
            // new one does not, so a disabled-plugins list already present for the new build is
            // kept.
            if (!fileSystem.exists(oldDisabledPluginsPath)) {
                Logger.info("There is no file under $oldDisabledPluginsPath to copy from")
                return
            }

            if (fileSystem.exists(newDisabledPluginsPath)) {
                Logger.info("There is file under $newDisabledPluginsPath. Copy will be skipped to avoid overwrite")
                return
            }
            // Copies the single file to the new path, relying on the checks above to avoid
            // overwriting an existing file.
            fileSystem.copy(oldDisabledPluginsPath, newDisabledPluginsPath)
            Logger.info("Copied '$oldDisabledPluginsPath' to '$newDisabledPluginsPath' for $label'")
        } catch (e: IOException) {
            Logger.error("Unable to copy '$oldDisabledPluginsPath' to '$newDisabledPluginsPath' for $label tool. ${e::class.simpleName}: ${e.message}")
        }
    }
}
