/*
 * Moves an unpacked tool build into its channel's installation directory, runs the installer steps
 * on it and reports the outcome as a channel event. For a tool that is already installed, it first
 * uninstalls the old build, possibly into a new backup directory that is then recorded in the
 * channel's backup entries. For a new install whose target directory already exists, it picks an
 * unused sibling directory instead. The files are then moved, the resulting InstalledTool is
 * built, and each installer is applied to it in turn, from lowest to highest order.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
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
  private val settings: StateFlow<SelfSettings>
) : ChannelStateWorker<ChannelState.Installing> {
  /**
   * Sorting here makes the fold below apply lower orders first; sortedBy is stable, so installers
   * with equal order keep their given sequence.
   */
  private val installers = installers.sortedBy { it.order }

  override val state: KClass<ChannelState.Installing>
    get() = ChannelState.Installing::class

  override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
    var channel = state.channel
    val tool = state.tool
    when (tool) {
      is InstalledTool -> {
        var backupDirectory: Path? = null
        val backupOptions = channel.backupOptions
        // A backup is made only when the backup limit is positive and no existing entry has this
        // build number, so one build is never backed up twice; the random suffix keeps repeated
        // backups of the same tool and build apart.
        if ((settings.value.backupLimit > 0) && backupOptions.entries.none { it.buildNumber == tool.buildNumber }) {
          backupDirectory = StandardPaths.toolboxBackupDir.resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}")
        }

        backupDirectory?.let { Logger.info("Using '$it' for backup") }
        val uninstallResult = toolUninstaller.uninstall(ToolInstance(channel, tool), backupDirectory)
        if (uninstallResult !is UninstallResult.Success) {
          Logger.warn("Couldn't uninstall $tool from ${channel.installationDirectory}: $uninstallResult")
          // No entry will point to this backup after a failed uninstall, so it is removed; a
          // failure to delete it is only logged and the UninstallFailed event is still returned.
          if (backupDirectory != null) {
            try {
              fileSystem.deleteRecursively(backupDirectory)
            } catch (e: IOException) {
              Logger.error(e, "Cannot delete unnecessary backup directory $backupDirectory")
            }
          }

          return ChannelEvent.UninstallFailed(uninstallResult)
        }

        // The entry is added only after a successful uninstall, and reassigning channel makes the
        // returned Copied event carry it.
        if (backupDirectory != null) {
          channel = channel.copy(
            backupOptions = backupOptions.copy(
              entries = backupOptions.entries + ChannelBackupEntry(
                directory = backupDirectory,
                buildNumber = tool.buildNumber,
                requestedOn = clock.now()
              )
            )
          )
        }
      }
      is InstallingTool -> {
        // A path with no parent, or a parent where all 128 candidate names already exist, ends
        // handling with Failed before anything is moved.
        if (fileSystem.exists(channel.installationDirectory)) {
          Logger.warn("${channel.installationDirectory} already exists, selecting new one")
          val newInstallationDirectory = channel.installationDirectory
            .parent
            ?.let { allocateNewChannelDirectory(it, state.build) }
            ?: return ChannelEvent.Failed(trl("Cannot select installation directory"))
          channel = channel.copy(installationDirectory = newInstallationDirectory)
        }
      }
    }
    val targetDirectory = channel.installationDirectory
    val installedTool: InstalledTool = try {
      // On macOS the app bundle found inside the unpacked directory is moved, not the unpacked
      // directory itself.
      if (OS.isMac()) {
        val appDirectoryPathInTemp = resolveAppInTmpDir(state.unpackedDirectory)
        fileSystem.moveOrCopyAndDelete(appDirectoryPathInTemp, targetDirectory)
      } else {
        fileSystem.moveOrCopyAndDelete(state.unpackedDirectory, targetDirectory)
      }


      val version = state.build.version
      val build = state.build.build
      // An upgraded tool keeps its other fields but takes the new version data and build id, and
      // isBroken is cleared.
      when (tool) {
        is InstalledTool -> {
          tool.copy(
            icon = version.icon,
            versionName = version.name,
            majorVersion = version.majorVersion,
            buildNumber = build.id,
            isBroken = false
          )
        }

        else -> {
          // When the scanner recognises nothing in the target, the tool is built only from the
          // build's metadata, with settings left null.
          localToolScanner.scanTool(targetDirectory)?.let { installedTool ->
            toolInstanceHelper.createInstalledTool(installedTool, state.build.tool, version, build).copy(isBroken = false)
          } ?: InstalledTool(
            toolId = tool.toolId,
            toolName = tool.toolName,
            icon = version.icon,
            versionName = version.name,
            majorVersion = version.majorVersion,
            buildNumber = build.id,
            command = build.command,
            settings = null,
            isBroken = false,
            fileAssociationsSupport = build.fileAssociationsSupport,
            postInstallAction = build.postInstall,
            preUninstallAction = build.preUninstall,
            extensions = tool.extensions
          )
        }
      }
    } catch (e: Throwable) {
      // Any error from the move or from building the tool ends here, and files already moved are
      // left in the target.
      Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $targetDirectory")
      return ChannelEvent.Failed(trl("Cannot move files to {{directory}}", "directory" to targetDirectory.toString()))
    }
    try {
      // Each installer receives the previous installer's result; an error in one stops the chain,
      // so later installers do not run.
      val updatedTool = installers.fold(installedTool) { acc, installer ->
        installer.install(acc, state)
      }
      return ChannelEvent.Copied(channel, updatedTool)
    } catch (e: Throwable) {
      Logger.error(e, "Couldn't install ${tool.toolName} ${tool.versionName}")
      return ChannelEvent.Failed(trl("Failed to install {{appName}}", "appName" to tool.toolName))
    }
  }

  private fun allocateNewChannelDirectory(baseDirectory: Path, build: ToolBuild): Path? {
    // Returns the first candidate that does not exist; for example, if the names for indices 1 and
    // 2 exist, the name for index 3 is used.
    for (i in 1..128) {
      val newDirectory = baseDirectory.resolve(build.directoryName(os, i))
      if (!fileSystem.exists(newDirectory)) {
        return newDirectory
      }
    }

    return null
  }

  /**
   * Returns the directory itself when it is empty, cannot be listed, or holds only a Contents
   * directory (the bundle is the root); otherwise the first entry ending in .app in listing order,
   * or the directory itself if no entry does.
   */
  private fun resolveAppInTmpDir(directory: Path): Path {
    //In some cases the app bundle is the root of the zip archive so take it into account
    val dirList = fileSystem.listOrNull(directory)

    if (dirList.isNullOrEmpty()) return directory
    if (dirList.size == 1) {
      val onlyItemName = dirList.single().name
      if (onlyItemName == "Contents") {
        val metadata = fileSystem.metadataOrNull(dirList.single())

        if (metadata?.isDirectory == true) return directory
      }
    }
    return dirList.firstOrNull { it.name.endsWith(".app") } ?: directory
  }

  /**
   * When the atomic move throws IOException, the files are copied instead; an error in the copy
   * reaches the caller's catch, while a failed delete of the source is only logged and leaves the
   * source behind.
   */
  private fun FileSystem.moveOrCopyAndDelete(source: Path, target: Path) {
    try {
      Logger.info("Moving $source -> $target atomically")
      this.atomicMove(source, target)
      Logger.info("Moved $source -> $target atomically")
    } catch (e: IOException) {
      Logger.info("Atomic move from $source to $target failed with message <${e.message}>, proceeding with copy-and-delete")
      this.copyRecursively(source, target)
      Logger.info("Copied $source to $target, deleting $source")
      try {
        this.deleteRecursively(source)
      } catch (e: IOException) {
        Logger.warn(e, "Couldn't delete the source directory at $source")
      }
    }
  }
}
