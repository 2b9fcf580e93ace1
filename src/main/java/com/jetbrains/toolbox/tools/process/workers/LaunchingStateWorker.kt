/*
 * Starts a tool for the channel named in a Launching state. handle looks the channel up in
 * ToolManager and requires an installed tool that the channel may launch. It then resolves the run
 * mode, arguments and tool parameters, with the state's overrides taking precedence over channel
 * settings, and calls ProcessLauncher.launch. Each launch attempt is logged to feature usage as
 * succeeded or failed. Success yields Attach with the new process's pid, while a failed lookup or
 * a failed launch yields Failure.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.launchArguments
import com.jetbrains.toolbox.tools.logToolLaunch
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Attach
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Failure
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.canLaunchInstalledBuild
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class LaunchingStateWorker(
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val fusLogger: FeatureUsageLogger,
) : ToolProcessStateWorker<ToolProcessState.Launching> {
  override val state: KClass<ToolProcessState.Launching> = ToolProcessState.Launching::class

  override suspend fun handle(state: ToolProcessState.Launching): ToolProcessEvent {
    val channelId = state.channelId
    Logger.debug("Firing a process for $channelId")
    val channelState = (toolManager.state[channelId]?.value as? ChannelState)
    val tool = channelState?.tool as? InstalledTool

    // Launching proceeds only when the channel holds an installed tool, or when
    // canLaunchInstalledBuild accepts that tool's build number. Every other case, including a
    // known channel whose state rejects the build, takes the else branch.
    return if (channelState != null && tool != null &&
      (channelState is ChannelState.HoldsInstalledTool || channelState.canLaunchInstalledBuild(tool.buildNumber.value))) {
      // state.runAs wins when it is set; when it is null, the channel's runAsAdministrator flag
      // picks admin or user mode.
      val runAsMode = state.runAs ?: if (channelState.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
      // Arguments come from the state first, then from the channel if its list is non-empty, and
      // otherwise from the tool default. For example, state null, channel [] and default ["-x"]
      // give ["-x"].
      val launchArguments = state.launchArguments ?: channelState.channel.launchArguments.ifEmpty { tool.launchArgumentsDefault }
      // A project path, when present, always goes last; listOfNotNull drops it when it is null.
      // For example, ["-x"] with project path "proj" becomes ["-x", "proj"].
      val arguments = launchArguments + listOfNotNull(state.projectPath)

      val toolParameters = state.toolParametersOverride ?: ToolParameters.of(tool, channelState.channel)

      val processParameters = ProcessParameters(
        arguments = arguments,
        asAdmin = runAsMode
      )

      val handle = try {
        // error turns a null result from launch into an exception, so it is logged and counted as
        // FAILED just like a thrown failure.
        processLauncher.launch(toolParameters, processParameters) ?: error("no process was fired")
      } catch (e: Exception) {
        // Cancellation is rethrown before anything is logged, so a cancelled launch is not
        // recorded as FAILED.
        currentCoroutineContext().ensureActive()

        Logger.warn(e, "Failed to launch process for $channelId")
        fusLogger.logToolLaunch(tool, processParameters, FusEnums.ToolActionResult.FAILED)
        // This returns from handle itself, skipping the SUCCEEDED logging and the Attach below.
        return Failure(e)
      }

      fusLogger.logToolLaunch(tool, processParameters, FusEnums.ToolActionResult.SUCCEEDED)
      // The pid is read from the newly created process handle, since a Launching state carries no
      // pid of its own.
      Attach(handle, Pid(handle.pid()), channelId)
    } else {
      Logger.warn("Channel $channelId not found")
      Failure(IllegalStateException("Channel $channelId not found"))
    }
  }
}
