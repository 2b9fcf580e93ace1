/*
 * Asks the enterprise restarter to confirm a tool restart and reports back whether termination may
 * go on. When the response asks for a relaunch, a background coroutine finds the channel holding
 * the same tool id and build number in the tool manager's model. It then waits for that channel to
 * report an Idle state before starting the tool again through the process launcher. The relaunch
 * runs in the injected scope, so terminate returns the response's canProceed flag without waiting
 * for it.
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
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val coroutineScope: CoroutineScope,
    private val updates: EnterpriseToolUpdates
) : ToolTerminator {
    override suspend fun terminate(toolInstance: ToolInstance): Boolean {
        val response = enterpriseIntelliJToolRestarter.restartToolWithConfirmation(toolInstance, updates)
        Logger.info {
            val originalTool = toolInstance.tool
            "Proceeding the termination of the tool ${toolInstance.channel.displayNameWithVersion(originalTool)} with response: $response."
        }

        // The relaunch is fire-and-forget: terminate does not suspend on it, and its outcome has
        // no effect on the returned value.
        if (response.shouldRelaunchTool) {
            coroutineScope.launch {
                // Find the channel that holds the same tool and build
                val channelId = toolManager.model.value.entries.firstNotNullOfOrNull { (channelId, channelState) ->
                    val otherInstance = channelState.toToolInstanceOrNull()

                    // The first model entry whose instance matches on both tool id and build
                    // number wins; if none match, the coroutine exits without relaunching.
                    if (otherInstance != null
                        && otherInstance.tool.toolId == toolInstance.tool.toolId
                        && otherInstance.tool.buildNumber == toolInstance.tool.buildNumber
                    ) channelId else null
                } ?: return@launch

                // Wait for the channel to leave its current state before relaunching
                toolManager.channelState[channelId]?.takeWhile { it !is ChannelState.Idle }
                    ?.collect() ?: return@launch
                // Reached only once the state flow has emitted an Idle value or completed; a
                // channel missing from channelState skips the relaunch entirely.
                Logger.info("Relaunching ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }

        // canProceed is returned whether or not a relaunch was scheduled.
        return response.canProceed
    }

    /**
     * Two terminators share a purpose only when both are enterprise terminators whose updates
     * compare equal.
     */
    override fun isTerminationPurposeEqual(other: ToolTerminator): Boolean {
        return other is EnterpriseToolTerminator && updates == other.updates
    }
}
