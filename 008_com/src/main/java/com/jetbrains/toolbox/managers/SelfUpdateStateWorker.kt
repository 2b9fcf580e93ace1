/*
 * Handles the self-update channel state by launching the newly unpacked build and then exiting the
 * running process. The new process gets install arguments, this process's pid to wait for, and on
 * Mac the install target directory. The executable comes from the app bundle's plist on Mac, from
 * the build's command elsewhere, or else from a default name. The launch and exit run as a block
 * passed to the restart inhibitor's requestRestart. Any thrown error becomes a Failed event,
 * unless the coroutine was cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class SelfUpdateStateWorker(
  private val commandLine: CommandLine,
  private val fileSystem: FileSystem,
  private val processLauncher: ProcessLauncher,
  private val uiGlobalState: UIGlobalState,
  private val statisticsManager: StatisticsManager,
  private val os: OS.Type,
  private val appRestartInhibitor: AppRestartInhibitor,
) : ChannelStateWorker<ChannelState.SelfUpdate> {
  /**
   * Declares SelfUpdate as the state type this worker handles.
   */
  override val state = ChannelState.SelfUpdate::class

  override suspend fun handle(state: ChannelState.SelfUpdate): ChannelEvent {
    return runCatching {
      Logger.info("Upgrade: starting installed build")

      // The current process id goes after --wait-for-pid, so the new process is told which process
      // to wait for.
      val pid = ProcessHandle.current().pid()
      val arguments = mutableListOf("--install", "--wait-for-pid", pid.toString())
      if (os == OS.Type.Mac) {
        arguments.add("--install-target")
        arguments.add(StandardPaths.applicationDir.toString())
      }
      if (commandLine.isDebug) arguments.add("--debug")
      if (!uiGlobalState.isWindowFocused) arguments.add("--minimize")

      // Resolution order: on Mac, the executable is read from the .app found under
      // unpackedDirectory, or from the directory itself. Elsewhere, the build's command is
      // resolved against unpackedDirectory. If either gives null, the path falls back to
      // jetbrains-toolbox, e.g. unpackedDirectory/jetbrains-toolbox.exe on Windows.
      val launchCommand: Path = with(state) {
        if (os == OS.Type.Mac) {
          val macApp = fileSystem.getMacAppUnderDirectory(unpackedDirectory) ?: unpackedDirectory
          PlistHelper.resolveExecutablePath(macApp)
        } else {
          build.build.command?.let(unpackedDirectory::resolve)
        }
      } ?: state.unpackedDirectory.resolve("jetbrains-toolbox" + if (os == OS.Type.Windows) ".exe" else "")

      appRestartInhibitor.requestRestart {
        // The window is hidden and disposed, then a one-second pause follows, only when it is
        // shown.
        if (uiGlobalState.isWindowShown) {
          uiGlobalState.hideAndDisposeWindow()
          delay(1.toDuration(DurationUnit.SECONDS))
        }
        Logger.info("Launching $launchCommand")
        processLauncher.executeProcess(launchCommand, ProcessParameters(arguments))
        exitGracefully(
          statisticsManager,
          "The updated app is starting, closing the current process",
        )
      }
    }.getOrElse {
      // runCatching also catches CancellationException, so ensureActive rethrows when this
      // coroutine was cancelled instead of reporting a failed update.
      coroutineContext.ensureActive()
      Logger.error(it, "Failed to start app for the update")
      ChannelEvent.Failed(trl("Failed to update {{appName}}", "appName" to "Toolbox"))
    }
  }
}
