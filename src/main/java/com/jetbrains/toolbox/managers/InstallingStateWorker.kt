/*
 * Installs a build for a channel in the Installing state and reports the result as a ChannelEvent.
 * When the channel already has an installed tool, it may back that tool up, then uninstalls it.
 * When nothing is installed but the target directory exists, it picks a free sibling directory
 * instead. The unpacked files are then moved into place, and the tool record is rebuilt from a
 * disk scan or from the build's feed data. Finally every installer is applied in priority order. A
 * progress tracker records each stage, so a run whose stage is set resumes without repeating the
 * backup, the uninstall or the directory choice.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import java.io.IOException
import kotlin.random.Random
import kotlin.random.nextULong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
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
    private val operatingSystem: Os,
    private val settings: StateFlow<SelfSettings>,
    private val buildMapper: BuildMapper,
    private val progressTrackerFactory: InstallationProgressTracker.Factory,
) : ChannelStateWorker<ChannelState.Installing> {
    /**
     * Sorted ascending, so installers with a lower priority value run first in the fold below. The
     * sort is stable, so equal priorities keep the order they were passed in.
     */
    private val installers = installers.sortedBy { it.priority }

    /**
     * Identifies the ChannelState subtype this worker accepts.
     */
    override val state = ChannelState.Installing::class

    /**
     * Failures come back as events rather than exceptions: early returns for uninstall, directory
     * and move failures, and the outer catch for anything else.
     */
    override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
        val localTool = state.tool
        // A non-null stage means an earlier attempt got partway through. The resuming branch below
        // is checked first, so a resumed install never uninstalls or relocates again.
        val isResuming = state.stage != null

        // The tracker is created outside the try so the finally block can report completion on
        // every path, including the early returns.
        val tracker = progressTrackerFactory.installationStarted(state.build, state.channel.installationDirectory, state.unpackedDirectory)

        return try {
            val channel = when {
                isResuming -> {
                    state.channel
                }

                localTool is InstalledTool -> {
                    val backupOptions = state.channel.backupOptions

                    // A backup is skipped when backups are disabled or an entry for this build
                    // number already exists. For example, with a limit of 3 and an entry for build
                    // 231.1, reinstalling over 231.1 makes no new backup, so that build never gets
                    // two entries.
                    val backupCurrentVersion = settings.value.backupLimit > 0 && backupOptions.entries.none { it.buildNumber == localTool.buildNumber }

                    val backupFolderPath = if (backupCurrentVersion) {
                        // The random suffix keeps repeated backups of the same tool and build from
                        // landing in one folder.
                        StandardPaths.toolboxBackupDir.resolve("${localTool.toolId}-${localTool.buildNumber}-${Random.nextULong()}")
                    } else {
                        null
                    }
                    // Called even with a null path, so the tracker also records a run without a
                    // backup.
                    tracker.backupStarted(backupFolderPath)

                    if (backupFolderPath != null) {
                        Logger.info("Using '$backupFolderPath' for backup")
                    }
                    val uninstallResult = toolUninstaller.uninstall(
                        ToolInstance(state.channel, localTool), backupFolderPath,
                    )
                    if (uninstallResult is UninstallResult.Success) {
                        tracker.backupFinished()
                    } else {
                        Logger.warn("Couldn't uninstall $localTool from ${state.channel.installationDirectory}: $uninstallResult")
                        // A backup folder left by a failed uninstall is removed. A deletion error
                        // is only logged, so the UninstallFailed event is still returned.
                        if (backupFolderPath != null) {
                            try {
                                fileSystem.deleteRecursively(backupFolderPath)
                            } catch (e: IOException) {
                                Logger.error(e, "Cannot delete unnecessary backup directory $backupFolderPath")
                            }
                        }
                        return ChannelEvent.UninstallFailed(uninstallResult)
                    }

                    // After a successful uninstall with a backup, the backup is recorded as a new
                    // entry stamped with the injected clock. Without a backup, the channel is used
                    // unchanged.
                    backupFolderPath?.let { backupFolder ->
                        state.channel.copy(
                            backupOptions = backupOptions.copy(
                                entries = backupOptions.entries + ChannelBackupEntry(
                                    directory = backupFolder,
                                    buildNumber = localTool.buildNumber,
                                    createdAt = clock.now(),
                                ),
                            ),
                        )
                    } ?: state.channel
                }

                // Reached only when nothing is installed but the directory is already taken. A
                // directory with no parent cannot be relocated and fails the install.
                fileSystem.exists(state.channel.installationDirectory) -> {
                    Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")
                    val newLocation = state.channel.installationDirectory.parent?.let { baseDir ->
                        allocateNewChannelDirectory(baseDir, state.build)
                    }
                    if (newLocation == null) {
                        Logger.error("Cannot select installation directory for ${state.channel.displayNameWithVersion(state.tool)}")
                        return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotSelectInstallationDirectory)
                    }
                    state.channel.copy(installationDirectory = newLocation)
                }

                else -> {
                    state.channel
                }
            }

            val installDir = channel.installationDirectory
            // A resume past the move skips it. A resume before that point passes isResuming to
            // safeAtomicMove so it can cope with a partly finished move.
            if (state.stage != ChannelEvent.ResumeInstallation.Stage.MoveFinished) {
                try {
                    tracker.moveStarted(installDir)
                    // On macOS the application bundle inside the unpacked folder is moved, not the
                    // folder itself.
                    if (Os.isMac) {
                        fileSystem.safeAtomicMove(
                            resolveAppInTmpDir(state.unpackedDirectory),
                            installDir,
                            isResuming
                        )
                    } else {
                        fileSystem.safeAtomicMove(
                            state.unpackedDirectory,
                            installDir,
                            isResuming
                        )
                    }
                    tracker.moveFinished()
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $installDir")
                    return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotMoveFiles(installDir.toString()))
                }
            }

            val version = state.build.version
            val buildNumber = state.build.build
            val newTool = when {
                // An existing tool is updated from the build and from a fresh scan of the new
                // directory. The scan may return null here and is passed on as is.
                localTool is InstalledTool -> {
                    toolInstanceHelper.updateToolFromToolBuildAndDetected(localTool, state.build, localToolScanner.scanTool(installDir))
                }

                else -> {
                    // A fresh install prefers scanned properties but marks them undetected. If the
                    // scan finds nothing, the record is built from the feed build alone and gets a
                    // client extension.
                    localToolScanner.scanTool(installDir)?.let { detected ->
                        toolInstanceHelper.createInstalledTool(detected, state.build.tool, version, buildNumber).copy(propertiesDetected = false)
                    } ?: InstalledTool(
                        toolId = localTool.toolId,
                        toolName = localTool.toolName,
                        icon = version.icon,
                        versionName = version.name,
                        majorVersion = version.majorVersion,
                        buildNumber = buildNumber.id,
                        ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(localTool.toolId, buildNumber.id),
                        revisionInfo = buildNumber.revisionInfo,
                        launchCommandDefault = buildNumber.command,
                        supportsRemoteDevelopment = buildNumber.supportsRemoteDevelopment,
                        javaPath = null,
                        propertiesDetected = false,
                        fileAssociationsSupport = buildNumber.fileAssociationsSupport,
                        postInstall = buildNumber.postInstall,
                        preUninstall = buildNumber.preUninstall,
                        extensions = localTool.extensions,
                    ).withClientExtension(buildNumber)
                }
            }

            // Each installer receives the tool returned by the previous one, so later installers
            // see earlier changes.
            val finalTool = installers.fold(newTool) { tool, installer ->
                installer.install(tool, state)
            }
            ChannelEvent.Copied(channel, finalTool)
        } catch (ex: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation is not reported as a failed
            // install.
            currentCoroutineContext().ensureActive()
            Logger.error(ex, "Couldn't install ${localTool.toolName} ${localTool.versionName}")
            ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(localTool.toolName))
        } finally {
            tracker.installationFinished()
        }
    }

    // Points the client extension at the embedded client's command, adding one if there is none yet
    private fun InstalledTool.withClientExtension(buildNumber: AvailableBuild): InstalledTool {
        // Null when the build has no embedded client. An embedded client without its own command
        // falls back to the build's command.
        val embeddedClientCommand = buildNumber.embeddedClient?.let { it.command ?: buildNumber.command }
        // Every existing client extension is replaced and all other extensions keep their order.
        // When there is none, one is appended, even if the command is null.
        val newExtensions = if (extensions.any { it is ClientToolExtension }) {
            extensions.map { extension ->
                if (extension is ClientToolExtension) {
                    ClientToolExtension(embeddedClientCommand)
                } else {
                    extension
                }
            }
        } else {
            extensions + ClientToolExtension(embeddedClientCommand)
        }
        return copy(extensions = newExtensions)
    }

    /**
     * Tries suffixes 1 to 128 and returns the first resulting path that does not exist yet. For
     * example, if the names for suffixes 1 and 2 exist, suffix 3 is used. Returns null when all
     * 128 are taken.
     */
    private fun allocateNewChannelDirectory(baseDirectory: Path, build: ToolBuild): Path? {
        val countLimit = 128
        return (1..countLimit).firstNotNullOfOrNull { suffix ->
            baseDirectory.resolve(build.directoryName(operatingSystem, suffix)).takeIf { !fileSystem.exists(it) }
        }
    }

    private fun resolveAppInTmpDir(directory: Path): Path {
        // An unreadable or empty directory is returned unchanged.
        val children = fileSystem.listOrNull(directory)
        if (children.isNullOrEmpty()) return directory

        // A directory holding only a 'Contents' directory is used as it is
        if (children.size == 1 && children.single().name == "Contents" && fileSystem.metadataOrNull(children.single())?.isDirectory == true) {
            return directory
        }

        // Picks the first child whose name ends in .app, in listing order. If there is none, the
        // directory itself is moved.
        return children.firstOrNull { it.name.endsWith(".app") } ?: directory
    }
}
