/*
 * Lets the enterprise restarter decide whether a tool instance may be terminated, passing it the
 * pending setting updates. When the restarter also asks for a relaunch, a background job on the
 * given scope finds the channel running the same tool build, waits for that channel to go idle and
 * starts the tool again from its own parameters. The termination answer returns at once, without
 * waiting for that job.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolTerminator(
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
    val toolManager: ToolManager,
    val processLauncher: ProcessLauncher,
    private val coroutineScope: CoroutineScope,
    private val updates: EnterpriseToolUpdates
) : ToolTerminator {

    override suspend fun terminate(toolInstance: ToolInstance): Boolean {
        val response = enterpriseIntelliJToolRestarter.canProceed(toolInstance, updates)

        if (response.shouldRelaunchTool) {
            coroutineScope.launch {
                // Matches by tool id and build number; if no channel holds this build, the
                // relaunch is dropped.
                val channelId = toolManager.model.value.entries
                    .firstNotNullOfOrNull { (channelId, channelState) ->
                        channelState.toToolInstanceOrNull()
                            ?.takeIf {
                                it.tool.toolId == toolInstance.tool.toolId &&
                                    it.tool.buildNumber == toolInstance.tool.buildNumber
                            }
                            ?.let { channelId }
                    } ?: return@launch

                val channelState =
                    toolManager.channelState[channelId] ?: return@launch

                // wait until the channel becomes idle before relaunching
                channelState.takeWhile { it !is ChannelState.Idle }.collect()
                Logger.info("Relaunching ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }

        // Returned while the relaunch job may still be running, so callers do not wait for the
        // relaunch.
        return response.canProceed
    }
}
