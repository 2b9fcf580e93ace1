/*
 * Carries a release channel through its Installing state and returns the event that ends it. If
 * the channel already holds an installed tool, that tool is uninstalled first, with an optional
 * backup that is recorded in the channel's backup entries. If the tool is new, a free installation
 * directory is picked. The unpacked files are then moved into place. An InstalledTool is built
 * from a scan of the new directory, or from build metadata when the scan finds nothing. Each
 * installer is then applied to that tool in order.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner

import java.io.IOException

import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.reflect.KClass

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class InstallingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    installers: List<ToolInstaller>,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val os: OS.Type,
    private val settings: StateFlow<SelfSettings>,
) : ChannelStateWorker<ChannelState.Installing> {

    /**
     * Sorted ascending, so installers with a lower priority value run first in the fold inside
     * handle.
     */
    private val installers = installers.sortedBy { it.priority }

    override val state: KClass<ChannelState.Installing>
        get() = ChannelState.Installing::class

    /**
     * Returns UninstallFailed or Failed at the first step that fails. On success it returns
     * Copied, carrying the possibly changed channel (new backup entry or new directory) and the
     * tool after all installers.
     */
    override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
        val tool = state.tool

        // If currently tracked tool is an installed tool, uninstall it before installing new build in
        val updatedChannel = when (tool) {
            is InstalledTool -> {
                val backupOptions = state.channel.backupOptions
                // A backup is made only when the limit is positive and no existing entry has this
                // build number. This keeps one backup per build. With a limit of 0 the old files
                // are not kept.
                val backupDir = if (settings.value.backupLimit > 0 &&
                    backupOptions.entries.none { it.buildNumber == tool.buildNumber }
                ) {
                    // The random suffix keeps directory names distinct when the same tool and
                    // build are backed up more than once.
                    StandardPaths.toolboxBackupDir.resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}")
                } else {
                    null
                }
                if (backupDir != null) {
                    Logger.info("Using '$backupDir' for backup")
                }

                // A null backupDir asks the uninstaller not to back up.
                val uninstallResult = toolUninstaller.uninstall(ToolInstance(state.channel, tool), backupDir)
                if (uninstallResult !is UninstallResult.Success) {
                    Logger.warn("Couldn't uninstall $tool from ${state.channel.installationDirectory}: $uninstallResult")
                    // After a failed uninstall the backup directory is removed so no unrecorded
                    // backup is left behind. A deletion error is only logged because the uninstall
                    // failure is already being returned.
                    if (backupDir != null) {
                        try {
                            fileSystem.deleteRecursively(backupDir)
                        } catch (e: IOException) {
                            Logger.error(e, "Cannot delete unnecessary backup directory $backupDir")
                        }
                    }
                    return ChannelEvent.UninstallFailed(uninstallResult)
                }

                if (backupDir != null) {
                    // The new entry is stamped with the current time and no restore target.
                    state.channel.copy(
                        backupOptions = backupOptions.copy(
                            entries = backupOptions.entries +
                                    ChannelBackupEntry(
                                        directory = backupDir,
                                        buildNumber = tool.buildNumber,
                                        scheduledFor = clock.now(),
                                        restoreTo = null
                                    )
                        )
                    )
                } else {
                    state.channel
                }
            }

            is InstallingTool -> {
                // An existing target directory is never reused. A sibling under the same parent is
                // chosen instead. This fails when there is no parent or all suffixes are taken.
                if (fileSystem.exists(state.channel.installationDirectory)) {
                    Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")
                    val newChannelHomeDir = state.channel.installationDirectory.parent?.let { parent ->
                        allocateNewChannelDirectory(parent, state.build)
                    }

                    if (newChannelHomeDir == null) {
                        Logger.error("Cannot select installation directory for ${state.channel.displayNameWithVersion(state.tool)}")
                        return ChannelEvent.Failed(trl("Cannot select installation directory"))
                    }
                    state.channel.copy(installationDirectory = newChannelHomeDir)
                } else {
                    state.channel
                }
            }
        }

        // Read from updatedChannel so a directory relocated above is the one that receives the
        // files.
        val installDir = updatedChannel.installationDirectory
        val installedTool = try {
            // On macOS only the .app bundle found inside the unpacked directory is moved, or the
            // whole directory when no bundle is found.
            if (OS.isMac()) {
                fileSystem.safeAtomicMove(resolveAppInTmpDir(state.unpackedDirectory), installDir)
            } else {
                fileSystem.safeAtomicMove(state.unpackedDirectory, installDir)
            }

            val newToolVersion = state.build.version
            val newBuild = state.build.build

            if (tool is InstalledTool) {
                // An updated tool keeps its existing record and is refreshed from the new build
                // and the scan result.
                toolInstanceHelper.updateToolFromToolBuildAndDetected(tool, state.build, localToolScanner.scanTool(installDir))

            } else {
                // When the scan detects nothing, the record is filled from the build metadata.
                // executablePath is set only when the build has an embedded client, and then falls
                // back to the build's command.
                localToolScanner.scanTool(installDir)?.let {
                    toolInstanceHelper.createInstalledTool(it, state.build.tool, newToolVersion, newBuild).copy(isPreview = false)
                } ?: InstalledTool(
                    toolId = tool.toolId,
                    toolName = tool.toolName,
                    icon = newToolVersion.icon,
                    name = newToolVersion.name,
                    version = newToolVersion.majorVersion,
                    buildNumber = newBuild.id,
                    displayName = newBuild.command,
                    displayIcon = null,
                    executablePath = newBuild.embeddedClient?.let { it.command ?: newBuild.command },
                    isTwoWayBindingSupported = newBuild.supportsRemoteDevelopment,
                    channelId = null,
                    isPreview = false,
                    fileAssociationsSupport = newBuild.fileAssociationsSupport,
                    postInstall = newBuild.postInstall,
                    preUninstall = newBuild.preUninstall,
                    isUnsupported = null,
                    extensions = tool.extensions
                )
            }

        } catch (e: Throwable) {
            // Any throwable from the move, the scan or the record building ends in Failed, and no
            // installers run.
            Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $installDir")
            return ChannelEvent.Failed(trl("Cannot move files to {{directory}}", "directory" to "$installDir"))
        }

        return try {
            // Each installer receives the tool returned by the previous one, starting from
            // installedTool. A throw from any installer stops the chain and yields Failed.
            val toolWithActions = installers.fold(installedTool) { toolWithActions, installer ->
                installer.install(toolWithActions, state)
            }
            ChannelEvent.Copied(updatedChannel, toolWithActions)
        } catch (e: Throwable) {
            Logger.error(e, "Couldn't install ${tool.toolName} ${tool.versionName}")
            ChannelEvent.Failed(trl("Failed to install {{appName}}", "appName" to "${tool.toolName}"))
        }
    }

    /**
     * Tries suffixes 1 to 128 under baseDirectory and returns the first path that does not exist.
     * For example, when the names for suffixes 1 and 2 exist, the name for suffix 3 is returned.
     * Returns null when all 128 exist.
     */
    private fun allocateNewChannelDirectory(baseDirectory: Path, build: ToolBuild): Path? {
        for (suffix in (1..128)) {
            val newChannelHomeDir = baseDirectory / build.directoryName(os, suffix)
            if (!fileSystem.exists(newChannelHomeDir)) {
                return newChannelHomeDir
            }
        }

        return null
    }

    /**
     * Returns the first child whose name ends in ".app". It returns the directory itself when the
     * listing is null or empty, when the only child is a "Contents" directory, or when no child
     * ends in ".app". For example, a directory holding "X.app" and "notes" resolves to "X.app".
     */
    private fun resolveAppInTmpDir(directory: Path): Path {
        return fileSystem.listOrNull(directory)
            ?.takeIf {
                // shortcut and don't touch the file system if there is currently nothing there
                it.isNotEmpty()
            }
            ?.takeIf { children ->
                // a lone "Contents" directory means the directory itself is the app bundle
                !(children.size == 1 && children.single().name == "Contents" &&
                        fileSystem.metadataOrNull(children.single())?.isDirectory == true)
            }
            ?.firstOrNull { it.name.endsWith(".app") }
            // default to the given directory itself
            ?: directory
    }
}
