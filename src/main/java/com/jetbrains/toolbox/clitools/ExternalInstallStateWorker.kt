/*
 * Runs a command-line tool's external installer when a channel is in the InstallingExternally
 * state and turns the outcome into a channel event. handle finds the descriptor by tool id and
 * runs its install command on the IO dispatcher under a timeout. Standard output and error are
 * gathered in one buffer, then the channel's installation directory is scanned for the tool.
 * InstallerReport parses that buffer for both the failure reason and the success notice. A missing
 * descriptor, a failed installer run or an empty scan returns InstallFailed rather than throwing.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.platform.os.win.utils.PowershellFinder
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

class ExternalInstallStateWorker(
    private val descriptors: List<CommandLineToolDescriptor>,
    private val processRunner: ProcessRunner,
    private val powershellFinder: PowershellFinder?,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    private val notifier: CommandLineToolInstallNotifier,
    private val timeout: Duration = 10.minutes
) : ChannelStateWorker<ChannelState.InstallingExternally> {
    override val state: KClass<ChannelState.InstallingExternally> = ChannelState.InstallingExternally::class

    override suspend fun handle(state: ChannelState.InstallingExternally): ChannelEvent {
        val toolId = state.tool.toolId
        // If several descriptors share the tool id, the first one in the list wins.
        val descriptor = descriptors.firstOrNull { it.toolId == toolId }
            ?: return installFailed("$toolId is not a known command-line tool")

        // The powershell location is null when no finder was supplied. The first element of the
        // command is the executable and the rest are its arguments.
        val command = descriptor.installCommand(powershellFinder?.getLocation())
        val output = BoundedOutput(capacity = 200)
        // One handler serves both streams, so an ERROR line from either one reaches the report.
        val outputHandler = ProcessOutputHandler.ReadLineByLine { output.add(it) }

        Logger.info("Installing $toolId with ${command.joinToString(" ")}")
        try {
            withContext(Dispatchers.IO) {
                withTimeout(timeout) {
                    processRunner.runProcessCancellable(
                        path = Path.of(command.first()),
                        arguments = command.drop(1),
                        onOutput = outputHandler,
                        onError = outputHandler
                    )
                }
            }
        } catch (e: Exception) {
            // Rethrows only if this coroutine was cancelled, so a cancellation is not reported as
            // a failed install. A timeout from withTimeout still lands here as a normal failure,
            // because the outer context stays active.
            currentCoroutineContext().ensureActive()

            val report = InstallerReport.parse(output.lines())
            Logger.warn(e, "The installer of $toolId failed. Output:\n${output.lines().joinToString("\n")}")

            // The reason prefers the script's last error. For example, the output line "ERROR:
            // disk full" gives the reason "disk full"; without such a line the exception message
            // is used.
            return installFailed(report.lastError ?: e.message ?: "The installer failed")
        }

        val root = state.channel.installationDirectory
        val instance = localToolScanner.scanTool(root)
            ?: return installFailed("The installer finished, but no tool is present in $root")

        val tool = state.build.tool
        val installedTool = toolInstanceHelper.createInstalledTool(instance, tool, null, null)
        // The output is parsed again so the notifier learns which profile file or PATH the script
        // changed.
        notifier.installed(descriptor, InstallerReport.parse(output.lines()))

        return ChannelEvent.Copied(state.channel, installedTool)
    }

    private fun installFailed(reason: String): ChannelEvent =
        ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.Other(reason))
}
