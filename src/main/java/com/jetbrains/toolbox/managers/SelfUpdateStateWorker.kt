/*
 * Handles the self-update state by starting the unpacked new build as an installer and then
 * exiting the running process. handle builds the installer's arguments from the current process
 * id, the OS, the debug flag and window focus. It then picks the executable inside
 * state.unpackedDirectory and passes the launch-and-exit step to
 * appRestartInhibitor.requestRestart. Builds from sources (SNAPSHOT) and any thrown error yield
 * ChannelEvent.Failed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UIWindowManager
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.PlistResolverImpl
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class SelfUpdateStateWorker(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val processLauncher: ProcessLauncher,
    private val uiWindowManager: UIWindowManager,
    private val os: OS.Type,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val exitTrigger: ExitTrigger,
) : ChannelStateWorker<SelfUpdate> {
    /**
     * Reports SelfUpdate as the state class this worker handles.
     */
    override val state: KClass<SelfUpdate>
        get() = SelfUpdate::class

    override suspend fun handle(state: SelfUpdate): ChannelEvent {
        if (Build.isSNAPSHOT) {
            return ChannelEvent.Failed(notr("Cannot update the app running from sources"))
        }

        try {
            Logger.info("Upgrade: starting installed build")
            // The new build gets this process id after --wait-for-pid; for example, pid 4242
            // yields --install --wait-for-pid 4242.
            val pid = ProcessHandle.current().pid()
            val arguments = mutableListOf("--install", "--wait-for-pid", pid.toString())
            // On Mac, the install target is given explicitly as the current application directory.
            if (os == OS.Type.Mac) {
                arguments.add("--install-target")
                arguments.add((StandardPaths.applicationDir.toString()))
            }
            if (commandLine.isDebug) {
                arguments.add("--debug")
            }
            // When the window is not focused, the new build is passed --minimize.
            if (!uiWindowManager.isWindowFocused().value) {
                arguments.add("--minimize")
            }

            // On Mac, the plist of the .app found under the unpacked directory (or of the
            // directory itself) names the executable. Elsewhere, the build's command is resolved
            // against that directory. If either gives null, jetbrains-toolbox is used, with .exe
            // on Windows.
            val command: Path = if (os == OS.Type.Mac) {
                PlistResolverImpl().resolveExecutablePath(
                    (fileSystem.getMacAppUnderDirectory(state.unpackedDirectory) ?: state.unpackedDirectory).toNioPath()
                )?.toOkioPath()
            } else {
                state.build.build.command?.let { state.unpackedDirectory.resolve(it) }
            }
                ?: state.unpackedDirectory.resolve("jetbrains-toolbox${if (os == OS.Type.Windows) ".exe" else ""}")

            // Launch and exit run inside the block passed to requestRestart, so the inhibitor
            // controls when they run.
            appRestartInhibitor.requestRestart {
                // hide the window and give it a moment before launching the new build
                if (uiWindowManager.isWindowShown().value) {
                    uiWindowManager.hideAndDisposeWindow()

                    delay(1.0.seconds)
                }

                Logger.info("Launching $command")
                processLauncher.executeProcess(command, ProcessParameters(arguments = arguments))

                // close the current process now that the updated app is starting
                exitTrigger.exit("The updated app is starting, closing the current process")

            }

        } catch (t: Throwable) {
            // Rethrows if this coroutine was cancelled, so cancellation is not reported as a
            // failed update; any other error is logged and mapped to Failed.
            coroutineContext.ensureActive()
            Logger.error(t, "Failed to start app for the update")
            return ChannelEvent.Failed(trl("Failed to update {{appName}}", ("appName" to "Toolbox")))
        }

    }
}
