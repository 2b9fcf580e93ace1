package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLauncher
import com.jetbrains.toolbox.interop.terminalLaunchTarget
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.cli.CommandLineToolLauncher
import com.jetbrains.toolbox.tools.launchArguments
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * A [CommandLineToolLauncher] that runs the tool in the terminal.
 *
 * @param toolManager asked for the installed tool state of a channel
 * @param terminalLauncher asked to open the terminal
 * @param settingsManager asked for the terminal settings
 * @param wellKnownPaths asked for the home directory
 * @param descriptors read to resolve the launched tool's name for notifications
 * @param notifier told when the launch fails
 * @param fileSystem used to decide whether the project path is a file or a directory
 */
class TerminalCommandLineToolLauncher(
    private val toolManager: ToolManager,
    private val terminalLauncher: TerminalLauncher,
    private val settingsManager: SettingsManager,
    private val wellKnownPaths: WellKnownPaths,
    private val descriptors: List<CommandLineToolDescriptor>,
    private val notifier: CommandLineToolInstallNotifier,
    private val fileSystem: FileSystem,
) : CommandLineToolLauncher {
    override suspend fun launch(channelId: ChannelId, projectPath: String?) {
        // A missing channel and a channel in any other state both cast to null here, so launch
        // only logs and does nothing.
        val state = toolManager.model.value[channelId] as? ChannelState.HoldsInstalledTool
        if (state == null) {
            Logger.warn("Channel $channelId holds no installed tool, so there is nothing to launch")
            return
        }

        // An installed tool may still lack a launch command; with nothing to execute, no terminal
        // is opened.
        val executable = state.launchCommand
        if (executable == null) {
            Logger.warn("Channel $channelId has no launch command")
            return
        }

        val request = terminalLaunchRequest(
            executable = executable,
            arguments = state.launchArguments,
            projectPath = projectPath,
            home = wellKnownPaths.home,
            fileSystem = fileSystem,
        )
        // Settings are read on every launch, so a changed terminal choice takes effect without
        // recreating this launcher.
        val terminalSettings = settingsManager.settings.value.terminal
        val target = terminalLaunchTarget(terminalSettings.selectedApplicationId, terminalSettings.customExecutable)
        when (val result = terminalLauncher.launch(request, target)) {
            is TerminalLaunchResult.HandedOff -> Logger.info("Handed ${state.tool.toolId} off to ${result.terminalId}")
            is TerminalLaunchResult.Failed -> {
                val message = "Failed to launch ${state.tool.toolId} in a terminal: ${result.reason}"
                // The cause is passed to the logger only when present, keeping its stack trace
                // without logging a null throwable.
                result.cause?.let { Logger.warn(it, message) } ?: Logger.warn(message)
                // Prefer the descriptor's display name for the notification, falling back to the
                // tool's own name when no descriptor matches its id.
                val name = descriptors.find { it.toolId == state.tool.toolId }?.name ?: state.tool.toolName
                notifier.launchFailed(name, result.reason, result.cause)
            }
        }
    }
}
