/*
 * Launches enterprise reconfiguration of tool instances as independent coroutines in a
 * caller-supplied scope, and returns without waiting for them. One job reconfigures the instances
 * that support the requested IDE mode, excluding the JetBrains client tool. A second job, started
 * only when an internal setting is on and the process is not an agent, reconfigures the frontends
 * of instances that support the RdClient mode. Both jobs pass the same tool options.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReconfigureToolsScope(
  private val refresher: EnterpriseSettingsRefresher,
  private val toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
  private val options: ToolOptions,
  private val ideMode: EnterpriseIdeMode,
) {
  /**
   * Launches the reconfiguration of the matching tools in [scope]. The frontend reconfiguration
   * is launched only when the JB IDEs RD integration is enabled and this is not an agent.
   */
  suspend fun launchReconfigurations(scope: CoroutineScope) {
    // The job runs in the caller's scope, so its lifetime follows that scope rather than this
    // call.
    scope.launch {
      withAppendedLogPrefix("Reconfiguring") {
        refresher.enterpriseToolsReconfigurator.reconfigure(
          toolInstancesByChannelId.filter {
            it.value.tool.toolId != WellKnownApplications.jetBrainsClient &&
                refresher.enterpriseIdeModesProvider.supportsIdeMode(it.value, ideMode)
          }, options.toolOptions
        )
      }
    }
    // This check runs once at call time, so a later settings change does not start the frontend
    // job.
    if (refresher.settingsManager.settings.value.internal.enableJbidesRdIntegration && !refresher.isAgent) {
      scope.launch {
        refresher.frontendEnterpriseToolsReconfigurator.reconfigure(
          toolInstancesByChannelId.filter {
            (it.value.tool as EphemeralTool).hasConfigurableFrontend && refresher.enterpriseIdeModesProvider.supportsIdeMode(
              it.value,
              EnterpriseIdeMode.RdClient
            )
          },
          options.toolOptions
        )
      }
    }
  }
}
