/*
 * Decides which IDE modes enterprise configuration applies to, based on whether the build is an
 * agent, the runtime type of the channel extension modifier, and an internal settings flag. An
 * agent build always maps to RdBackend; otherwise the modifier type or the setting chooses between
 * Local and RdClient.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.CommandLineTool
import com.jetbrains.toolbox.tools.model.ToolInstance

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseIdeModesProvider(
  private val settingsManager: SettingsManager,
  private val applicationInfoService: ApplicationInfoService,
  private val isAgent: Boolean = Build.isAgent,
) {

  /**
   * Local is accepted for every tool; any other mode is rejected for tools tagged CommandLineTool.
   */
  fun supportsIdeMode(toolInstance: ToolInstance, ideMode: EnterpriseIdeMode): Boolean =
    ideMode == EnterpriseIdeMode.Local || !applicationInfoService.hasTag(toolInstance.tool.toolId, CommandLineTool)

  fun currentSetupToIdeMode(enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier): EnterpriseIdeMode =
    when {
      isAgent -> EnterpriseIdeMode.RdBackend
      enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier -> EnterpriseIdeMode.RdClient
      else -> EnterpriseIdeMode.Local
    }

  /**
   * Settings are read again on each access, so a change to enableJbidesRdIntegration shows up on
   * the next read; isAgent overrides that setting.
   */
  val ideModesToBeQueried: List<EnterpriseIdeMode> get() = when {
    isAgent -> listOf(EnterpriseIdeMode.RdBackend)
    settingsManager.settings.value.internal.enableJbidesRdIntegration -> listOf(EnterpriseIdeMode.Local, EnterpriseIdeMode.RdClient)
    else -> listOf(EnterpriseIdeMode.Local)
  }
}
