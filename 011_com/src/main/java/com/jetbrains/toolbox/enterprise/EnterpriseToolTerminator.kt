/*
 * Lets the enterprise restarter decide whether a tool may be terminated, and can relaunch it
 * afterwards. terminate returns the restarter's canProceed at once. When shouldRelaunchTool is
 * set, a coroutine finds the channel running the same tool build and waits for it to become idle.
 * It then starts the tool again with parameters taken from the original instance.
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
  private val updates: EnterpriseToolUpdates,
) : ToolTerminator {
  override suspend fun terminate(toolInstance: ToolInstance): Boolean {
    val response = enterpriseIntelliJToolRestarter.canProceed(toolInstance, updates)
    if (response.shouldRelaunchTool) {
      // The relaunch is launched rather than awaited, so terminate returns before the tool stops,
      // and the work runs in the injected scope.
      coroutineScope.launch {
        // Wait until the channel running the same tool build becomes idle; give up if it can't be found
        toolManager.model.value.entries.firstNotNullOfOrNull { (channelId, channelState) ->
          val localToolInstance = channelState.toToolInstanceOrNull() ?: return@firstNotNullOfOrNull null
          // Both id and build number must match, so a channel running another build of the same
          // tool is never chosen.
          channelId.takeIf {
            localToolInstance.tool.toolId == toolInstance.tool.toolId &&
              localToolInstance.tool.buildNumber == toolInstance.tool.buildNumber
          }
        }?.let { toolManager.channelState[it] }
          ?.takeWhile { it !is ChannelState.Idle }
          ?.collect()
          ?: return@launch

        // Reached only once the channel-state flow emits Idle or completes; a missing channel or
        // flow returns earlier.
        Logger.info("Relaunching ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        processLauncher.launch(ToolParameters.of(toolInstance))
      }
    }

    // This result does not depend on whether the relaunch later succeeds.
    return response.canProceed
  }
}
