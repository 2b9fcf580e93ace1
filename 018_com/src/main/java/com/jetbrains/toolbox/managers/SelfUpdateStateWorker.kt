/*
 * Handles the self-update state by launching the unpacked new build as an installer process and
 * then ending the current app. The launch arguments carry the current process id and depend on the
 * platform, debug mode and window focus. The executable path comes from the platform, with a
 * fixed-name fallback. After the launch, a shown window is closed and the exit trigger is called.
 * Any failure, unless the coroutine was cancelled, becomes a Failed event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.window.WindowState
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger

class SelfUpdateStateWorker(
  private val commandLine: CommandLine,
  private val fileSystem: FileSystem,
  private val processLauncher: ProcessLauncher,
  private val windowManager: WindowManager,
  private val os: OS.Type,
  private val exitTrigger: ExitTrigger,
  private val plistResolver: PlistResolver?
) : ChannelStateWorker<ChannelState.SelfUpdate> {
  override val state: KClass<ChannelState.SelfUpdate>
    get() = ChannelState.SelfUpdate::class
  override suspend fun handle(state: ChannelState.SelfUpdate): ChannelEvent {
    // Builds running from sources never launch anything and fail at once.
    return if (Build.isSNAPSHOT) {
      ChannelEvent.Failed(notr("Cannot update the app running from sources"))
    } else try {
      Logger.info("Upgrade: starting installed build")
      // The new process gets this pid through --wait-for-pid so it can wait for this process to
      // end.
      val currentProcessId = ProcessHandle.current().pid()
      val installArguments = mutableListOf(
        "--install",
        "--wait-for-pid",
        "$currentProcessId"
      )
      // Only on Mac, the current application directory is passed as --install-target.
      if (os == OS.Type.Mac) {
        installArguments.add("--install-target")
        installArguments.add(StandardPaths.getApplicationDir().toString())
      }

      if (commandLine.isDebug) {
        installArguments.add("--debug")
      }
      // --minimize is added when the window is not focused, for example while the user works in
      // another app.
      if (!windowManager.isWindowFocused().value) {
        installArguments.add("--minimize")
      }

      // On Mac, the app bundle under the unpacked directory (or the directory itself) is passed to
      // the plist resolver, which may be null. Elsewhere, the build's command is resolved against
      // the unpacked directory. If either gives null, the fallback is a file in the unpacked
      // directory named jetbrains-toolbox, with .exe added on Windows.
      val path = if (os == OS.Type.Mac) {
        val appDir = fileSystem.getMacAppUnderDirectory(state.unpackedDirectory) ?: state.unpackedDirectory
        plistResolver?.resolveExecutablePath(appDir)
      } else {
        state.build.build.command?.let { state.unpackedDirectory.resolve(it) }

      } ?: state.unpackedDirectory.resolve("jetbrains-toolbox" + if (os == OS.Type.Windows) ".exe" else "")

      Logger.info("Launching $path")
      processLauncher.executeProcess(path, ProcessParameters(installArguments))

      // The window is closed, with a one-second pause, only when it is shown, before the exit is
      // requested.
      if (windowManager.windowState.value == WindowState.Shown) {
        windowManager.closeWindow()
        delay(1.seconds)
      }
      exitTrigger.exit("The updated app is starting, closing the current process")
    } catch (e: Throwable) {
      // If the coroutine was cancelled, this rethrows, so the Throwable catch does not turn
      // cancellation into a Failed event.
      coroutineContext.ensureActive()
      Logger.error(e, "Failed to start app for the update")
      ChannelEvent.Failed(trl("Failed to update {{appName}}", "appName" to "Toolbox"))
    }
  }
}
