/*
 * Handles a channel in the Installing state by turning an unpacked build into an installed tool in
 * the channel's directory, and returns the ChannelEvent that results. If a tool is already
 * installed, it is uninstalled first, and a backup of it may be recorded on the channel. For a
 * fresh install whose target directory already exists, a free sibling directory is chosen instead.
 * The unpacked files are then moved into place, and an InstalledTool is built from a scan of that
 * directory or from the build metadata and passed through each installer in order. A progress
 * tracker reports every phase, and a resumed installation (a non-null stage) skips the uninstall
 * and, once the move has finished, the move too.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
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
  private val os: OS.Type,
  private val settings: StateFlow<SelfSettings>,
  private val buildMapper: BuildMapper,
  private val trackerFactory: InstallationProgressTracker.Factory
) : ChannelStateWorker<ChannelState.Installing> {

  /**
   * Sorted once at construction, so the installer chain in handle always runs in ascending order.
   */
  private val installers = installers.sortedBy(ToolInstaller::order)

  override fun getState() = ChannelState.Installing::class

  override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
    val channel = state.channel
    val tool = state.tool
    val stage = state.stage
    // Created before the try blocks, so the finally clause always calls installationFinished,
    // whichever event is returned.
    val installationTracker = trackerFactory.installationStarted(
      state.build,
      channel.installationDirectory,
      state.unpackedDirectory
    )
    try {
      try {
        // A non-null stage means the installation is being resumed: the channel is used unchanged,
        // with no uninstall or directory reselection.
        val maybeMovedChannel: Channel = if (stage != null) {
          channel
        }
        else when (tool) {
          is InstalledTool -> {
            val channelBackupOptions = channel.backupOptions
            // A backup is made only when the limit is positive and the channel has no entry for
            // this build number yet; for example, a backupLimit of 0 gives null and the old tool
            // is removed without a backup. The random suffix lets backups of the same tool and
            // build get different directories.
            val backupPath: Path? = if (settings.value.backupLimit > 0 && channelBackupOptions.entries.none { it.buildNumber == tool.buildNumber }) {
              StandardPaths.getToolboxBackupDir()
                .resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}")
            }
            else {
              null
            }
            // Reported even when backupPath is null, so the tracker sees the backup phase for
            // every uninstall.
            installationTracker.backupStarted(backupPath)
            if (backupPath != null) {
              Logger.info("Using '$backupPath' for backup")
            }
            when (val result = toolUninstaller.uninstall(ToolInstance(channel, tool), backupPath)) {
              is UninstallResult.Success -> {
                installationTracker.backupFinished()
                if (backupPath != null) {
                  // The new backup entry lives only on this copied channel, which reaches the
                  // caller through the Copied event.
                  channel.copy(
                    backupOptions = channelBackupOptions.copy(
                      entries = channelBackupOptions.entries + ChannelBackupEntry(
                        backupPath = backupPath,
                        // build number of the previously installed version
                        buildNumber = tool.buildNumber,
                        created = clock.now()
                      )
                    )
                  )
                }
                else {
                  channel
                }
              }

              else -> {
                Logger.warn("Couldn't uninstall $tool from ${channel.installationDirectory}: $result")
                // A failed uninstall may leave a partial backup behind, so it is removed here; a
                // deletion error is only logged, and UninstallFailed is still returned.
                if (backupPath != null) {
                  try {
                    fileSystem.deleteRecursively(backupPath)
                  } catch (e: IOException) {
                    Logger.error(e, "Cannot delete unnecessary backup directory $backupPath")
                  }
                }
                return ChannelEvent.UninstallFailed(result)
              }
            }
          }

          is InstallingTool -> {
            // A fresh install must not land in an existing directory, so a sibling directory under
            // the same parent is allocated instead.
            if (fileSystem.exists(channel.installationDirectory)) {
              Logger.warn("${channel.installationDirectory} already exists, selecting new one")
              // A root path with no parent also ends up in the CannotSelectInstallationDirectory
              // failure below.
              val movedChannelPath = channel.installationDirectory.parent?.let { mainDirectory ->
                allocateNewChannelDirectory(mainDirectory, state.build)
              }
              if (movedChannelPath != null) {
                channel.copy(installationDirectory = movedChannelPath)
              }
              else {
                Logger.error("Cannot select installation directory for ${channel.displayNameWithVersion(state.tool)}")
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotSelectInstallationDirectory)
              }
            }
            else {
              channel
            }
          }
        }
        // the move is skipped when resuming an installation whose move has already finished
        with(maybeMovedChannel.installationDirectory) {
          // return@with leaves only this block, so a resumed installation whose move already
          // finished goes straight on to building the tool record.
          if (stage == ChannelEvent.ResumeInstallation.Stage.MoveFinished) return@with

          try {
            installationTracker.moveStarted(maybeMovedChannel.installationDirectory)
            if (OS.isMac()) {
              // On macOS the unpacked directory may wrap the .app bundle, so the bundle itself is
              // moved. recover is true only when resuming.
              safeAtomicMove(fileSystem, resolveAppInTmpDir(state.unpackedDirectory), this, recover = stage != null)
            }
            else {
              safeAtomicMove(fileSystem, state.unpackedDirectory, this, recover = stage != null)
            }
            installationTracker.moveFinished()
          } catch (e: Exception) {
            Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $this")
            // Move failures get their own reason that carries the target path, instead of the
            // generic FailedToInstall from the outer catch.
            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotMoveFiles(this.toString()))
          }
        }

        // An existing tool is updated from the new build and a scan of the new directory;
        // otherwise a new record is created.
        val copiedTool: InstalledTool = if (tool is InstalledTool) {
          toolInstanceHelper.updateToolFromToolBuildAndDetected(
            currentTool = tool,
            build = state.build,
            detectedLocalTool = localToolScanner.scanTool(maybeMovedChannel.installationDirectory)
          )
        }
        else {
          with(state.build) {
            val version = version
            val build = build
            localToolScanner.scanTool(maybeMovedChannel.installationDirectory).let { detectedTool ->
              if (detectedTool != null) {
                // A freshly installed tool starts as not in use, whatever createInstalledTool
                // sets.
                toolInstanceHelper.createInstalledTool(detectedTool, state.build.tool, version, build).copy(isInUse = false)
              }
              else {
                // Used when the scan finds no tool: the record is filled in from the build and
                // version metadata alone.
                InstalledTool(
                  toolId = tool.toolId,
                  toolName = tool.toolName,
                  icon = version.icon,
                  version = version.name,
                  versionMarketing = version.majorVersion,
                  buildNumber = build.id,
                  buildOrdinalNumber = buildMapper.getOrdinalBuildNumber(tool.toolId, build.id),
                  command = build.command,
                  isRemoteDevelopmentSupported = build.supportsRemoteDevelopment,
                  hiddenMessage = null,
                  isInUse = false,
                  fileAssociationsSupport = build.fileAssociationsSupport,
                  postInstall = build.postInstall,
                  preUninstall = build.preUninstall,
                  extensions = tool.extensions
                ).let { installed ->
                  val commandLaunchValue = build.embeddedClient?.let { embeddedClient ->
                    embeddedClient.command ?: build.command
                  }
                  // Every ClientToolExtension is replaced with one carrying the embedded client's
                  // command, or the build command if it has none, or null when there is no
                  // embedded client. If no ClientToolExtension exists, one is appended, so the
                  // result always has one.
                  if (installed.extensions.any { it is ClientToolExtension }) installed.copy(extensions = installed.extensions.map {
                    when (it) {
                      is ClientToolExtension -> ClientToolExtension(commandLaunchValue)
                      else -> it
                    }
                  })
                  else installed.copy(extensions = installed.extensions + ClientToolExtension(commandLaunchValue))
                }
              }
            }
          }
        }

        var resultTool: InstalledTool = copiedTool
        // Each installer receives the previous installer's output, so order matters and the last
        // result is the one reported.
        for (installer in installers) {
          resultTool = installer.install(resultTool, state)
        }

        return ChannelEvent.Copied(maybeMovedChannel, resultTool)

      } catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation propagates instead of being
        // reported as an install failure.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Couldn't install ${tool.toolName} ${tool.versionName}")
        return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(tool.toolName))
      }
    } finally {
      installationTracker.installationFinished()
    }
  }

  private fun allocateNewChannelDirectory(mainDirectory: Path, build: ToolBuild): Path? {
    // Tries indices 1 to 128 and returns the first path that does not exist, or null if all 128
    // are taken.
    for (index in 1..128) {
      val path = mainDirectory.resolve(build.directoryName(os, index))
      if (!fileSystem.exists(path)) {
        return path
      }
    }
    return null
  }

  /**
   * `.app` directory might be nested in the given directory - search for correct directory
   */
  private fun resolveAppInTmpDir(path: Path): Path {
    // A missing directory gives null, which is handled the same as an empty one.
    val files = fileSystem.listOrNull(path)
    if (files.isNullOrEmpty()) {
      return path // Missing or empty directory, nothing to resolve
    }
    // A single Contents directory means the given path is itself the .app bundle.
    if (files.size == 1 && files.single().name == "Contents" && fileSystem.metadataOrNull(files.single())?.isDirectory == true) {
      // <something>.app directory
      return path
    }

    // Only direct children are checked, and the first name ending in .app wins; with no match, the
    // input path is used as is.
    val app = files.firstOrNull { it.name.endsWith(".app") }
    return app ?: path // if not found `.app`, return input

  }
}
