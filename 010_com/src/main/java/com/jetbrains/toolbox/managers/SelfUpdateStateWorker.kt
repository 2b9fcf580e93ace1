/*
 * Carries out the self-update step. When a channel reaches the SelfUpdate state, handle builds the
 * command line for the unpacked new build and passes the relaunch to the restart inhibitor. The
 * block it passes closes the window if it is shown, starts the new build with this process's pid,
 * and exits the current process. Any failure other than cancellation becomes a Failed channel
 * event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger

class SelfUpdateStateWorker(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val processLauncher: ProcessLauncher,
    private val uiGlobalState: UIGlobalState,
    private val os: OS.Type,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val exitTrigger: ExitTrigger
) : ChannelStateWorker<ChannelState.SelfUpdate> {
    override val state = ChannelState.SelfUpdate::class

    override suspend fun handle(state: ChannelState.SelfUpdate): ChannelEvent {
        try {
            Logger.info("Upgrade: starting installed build")
            val currentProcess = ProcessHandle.current()
            // On Mac with pid 1234, debug on and the window unfocused, this gives: --install
            // --wait-for-pid 1234 --install-target <applicationDir> --debug --minimize.
            val arguments = mutableListOf("--install", "--wait-for-pid", currentProcess.pid().toString())

            if (os == OS.Type.Mac) {
                arguments.add("--install-target")
                arguments.add(StandardPaths.applicationDir.toString())
            }
            if (commandLine.isDebug) {
                arguments.add("--debug")
            }
            if (!uiGlobalState.isWindowFocused) {
                arguments.add("--minimize")
            }
            // On Mac the executable comes from the plist of the app bundle, or of the unpacked
            // directory itself if no bundle is found; on other systems it comes from the build's
            // command. If either gives null, the elvis below falls back to jetbrains-toolbox in
            // the unpacked directory, with .exe added on Windows.
            val launchCommand = if (os == OS.Type.Mac) {
                val path = fileSystem.getMacAppUnderDirectory(state.unpackedDirectory) ?: state.unpackedDirectory
                PlistHelper.resolveExecutablePath(path)
            } else {
                state.build.build.command?.let { state.unpackedDirectory.resolve(it) }
            } ?: state.unpackedDirectory.resolve(
                "jetbrains-toolbox${if (os == OS.Type.Windows) ".exe" else ""}"
            )

            // Only the catch returns an event. The try body has no return, so Kotlin requires that
            // control never comes back normally from requestRestart.
            appRestartInhibitor.requestRestart {
                if (uiGlobalState.isWindowShown) {
                    uiGlobalState.hideAndDisposeWindow()
                    // short pause after closing the window before launching the installed build
                    delay(1.seconds)
                }
                Logger.info("Launching $launchCommand")
                processLauncher.executeProcess(launchCommand, ProcessParameters(arguments))
                exitTrigger.exit("The updated app is starting, closing the current process")
            }
        } catch (t: Throwable) {
            // Rethrows if this coroutine was cancelled, so a cancellation is not reported as a
            // failed update.
            currentCoroutineContext().ensureActive()
            Logger.error(t, "Failed to start app for the update")
            return ChannelEvent.Failed(trl("Failed to update {{appName}}", "appName" to "Toolbox"))
        }
    }
}
