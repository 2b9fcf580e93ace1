/*
 * Moves an unpacked tool build into its channel's installation directory and produces the
 * installed-tool record for it. When the channel already holds an installed tool, that build is
 * uninstalled first, and it may be uninstalled into a fresh backup directory that is then recorded
 * on the channel. For a new install, an installation directory that is already taken is swapped
 * for a free numbered sibling. After the move, the record is rebuilt from the feed's version and
 * build data and passed through each installer in turn, giving Copied on success and Failed or
 * UninstallFailed otherwise.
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
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolScanner

import java.io.IOException

import kotlin.random.Random
import kotlin.random.nextULong

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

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

  //sort custom installers by name
  private val installers = installers.sortedBy { it.javaClass.name }

  override val state: KClass<ChannelState.Installing>
    get() = ChannelState.Installing::class

  override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
    val tool = state.tool

    val channel = when (tool) {
      is InstalledTool -> {
        val backupOptions = state.channel.backupOptions
        // A backup is made only when backupLimit is positive and no existing entry has this build
        // number. With a limit of 0, or with an entry for the same build already present,
        // backupDirectory stays null.
        val backupDirectory = if (settings.value.backupLimit > 0 && backupOptions.entries.none { it.buildNumber == tool.buildNumber }) {
          // The random suffix keeps names distinct when the same tool and build are backed up more
          // than once.
          StandardPaths.toolboxBackupDir.resolve("${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}")
        }
        else {
          null
        }

        if (backupDirectory != null) {
          Logger.info("Using '${backupDirectory}' for backup")
        }

        // The backup directory passed here is null when no backup was chosen above.
        val uninstallResult = toolUninstaller.uninstall(ToolInstance(state.channel, tool), backupDirectory)
        if (uninstallResult !is UninstallResult.Success) {
          Logger.warn("Couldn't uninstall $tool from ${state.channel.installationDirectory}: $uninstallResult")

          // The backup directory chosen for this attempt is removed so no empty backup is left
          // behind. A deletion error is only logged, and UninstallFailed is still returned.
          if (backupDirectory != null) {
            try {
              fileSystem.deleteRecursively(backupDirectory)
            }
            catch (e: IOException) {
              Logger.error(e, "Cannot delete unnecessary backup directory $backupDirectory")
            }
          }

          return ChannelEvent.UninstallFailed(uninstallResult)
        }

        if (backupDirectory != null) {
          // The new entry has no installation time, and the updated channel reaches callers only
          // through the Copied event at the end.
          state.channel.copy(
            backupOptions = backupOptions.copy(
              entries = backupOptions.entries + ChannelBackupEntry(backupDirectory,
                                                                   tool.buildNumber,
                                                                   clock.now(),
                                                                   installationTime = null
              ))
          )
        }
        else {
          state.channel
        }
      }
      is InstallingTool -> {
        // For a new install the existing directory is never reused. If it has no parent, or no
        // free slot is found, installation fails.
        if (fileSystem.exists(state.channel.installationDirectory)) {
          Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")

          val newInstallationDirectory = state.channel.installationDirectory.parent?.let { allocateNewChannelDirectory(it, state.build) }

          if (newInstallationDirectory == null) {
            Logger.error("Cannot select installation directory for ${displayNameWithVersion(state.channel, state.tool)}")
            return ChannelEvent.Failed(trl("Cannot select installation directory"))
          }

          state.channel.copy(installationDirectory = newInstallationDirectory)
        }
        else {
          state.channel
        }
      }
    }

    // This may differ from state.channel, either by a new backup entry or by a reallocated
    // directory.
    val installationDirectory = channel.installationDirectory

    val baseInstalledTool: InstalledTool = try {
      if (OS.isMac()) {
        safeAtomicMove(fileSystem, resolveAppInTmpDir(state.unpackedDirectory), installationDirectory)
      }
      else {
        safeAtomicMove(fileSystem, state.unpackedDirectory, installationDirectory)
      }
      val feedVersion = state.build.version
      val feedBuild = state.build.build

      // embeddedCommand is null unless the build has an embedded client. In that case it uses the
      // client's own command, falling back to the build's command.
      val embeddedLauncherCommand = feedBuild.embeddedClient?.run {
        command ?: feedBuild.command
      }

      when (tool) {
        is InstalledTool -> tool.copy(
          icon = feedVersion.icon,
          displayName = feedVersion.name,
          majorVersion = feedVersion.majorVersion,
          id = feedBuild.id,
          command = feedBuild.command,
          embeddedCommand = embeddedLauncherCommand,
          isBroken = false,
          fileAssociationsSupport = feedBuild.fileAssociationsSupport,
          postInstall = feedBuild.postInstall,
          preUninstall = feedBuild.preUninstall,
        )
        is InstallingTool -> {
          // A record built from scanning the moved files is preferred. Only when the scan returns
          // null is one assembled directly from feed data, keeping the tool's id, name and
          // extensions.
          localToolScanner.scanTool(installationDirectory)?.let {
            toolInstanceHelper.createInstalledTool(
                    it,
                    state.build.tool,
                    feedVersion,
                    feedBuild).copy(isBroken = false)

          } ?: InstalledTool(
            toolId = tool.toolId,
            toolName = tool.toolName,
            icon = feedVersion.icon,
            displayName = feedVersion.name,
            majorVersion = feedVersion.majorVersion,
            id = feedBuild.id,
            command = feedBuild.command,
            embeddedCommand = embeddedLauncherCommand,
            rulesProcessingError = null,
            isBroken = false,
            fileAssociationsSupport = feedBuild.fileAssociationsSupport,
            postInstall = feedBuild.postInstall,
            preUninstall = feedBuild.preUninstall,
            extensions = tool.extensions
          )
        }
      }
    }
    catch (t: Throwable) {
      // Any throwable from the move or from building the record ends here. For an upgrade, the
      // previous build has already been uninstalled by this point.
      Logger.error(t, "Couldn't move ${state.unpackedDirectory} to $installationDirectory")
      return ChannelEvent.Failed(trl("Cannot move files to {{directory}}", "directory" to installationDirectory.toString()))
    }

    return try {

      // Each installer receives the previous installer's output, and the first one receives
      // baseInstalledTool.
      val toolInstance = installers.fold(baseInstalledTool) { tool, installer ->
        installer.install(tool, state)
      }

      ChannelEvent.Copied(
        channel = channel,
        tool = toolInstance
      )
    }
    catch (t: Throwable) {
      Logger.error(t, "Couldn't install ${tool.toolName} ${tool.versionName}")
      // A throw from any installer discards the results of the whole fold and reports the failure
      // under the tool's name.
      ChannelEvent.Failed(trl("Failed to install {{appName}}", "appName" to tool.toolName))
    }
  }

  /**
   * Tries indices 1 through 128 under the given parent and returns the first directory name that
   * does not exist yet. For example, if the names for indices 1 and 2 are taken, the name for
   * index 3 is returned. If all 128 exist, the result is null.
   */
  private fun allocateNewChannelDirectory(path: Path, build: ToolBuild): Path? {
    val maxNumberOfInstallations = 128
    for (installationIndex in 1..maxNumberOfInstallations) {
      val newInstallationDirectory = path.resolve(build.directoryName(os, installationIndex))
      if (fileSystem.exists(newInstallationDirectory).not()) {
        return newInstallationDirectory
      }
    }

    return null
  }

  // The unpacked directory is either the bundle itself (only a "Contents" directory) or contains the .app bundle
  private fun resolveAppInTmpDir(tmpDir: Path): Path {
    val listing = fileSystem.listOrNull(tmpDir)
    // An unreadable or empty directory is moved as it is.
    if (listing.isNullOrEmpty()) return tmpDir
    // A lone Contents directory means tmpDir is itself the bundle.
    if (listing.size == 1 && listing.single().name == "Contents" && fileSystem.metadataOrNull(listing.single())?.isDirectory == true) return tmpDir

    // Otherwise the first entry whose name ends in .app is moved, and when there is none, tmpDir
    // is moved as it is.
    return listing.firstOrNull { it.name.endsWith(".app") } ?: tmpDir
  }
}
