/*
 * Runs a list of enterprise configuration steps over a tool instance, one after another, as a
 * ToolReconfigurator. reconfigure threads the instance through each step's configure call and
 * returns what the last step produced. Every step gets the same channel extension modifier and the
 * same optional app type provider. When a FUS context is given, it is added to the coroutine
 * context for the whole run, so every step runs under it.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseDisabledPluginsConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseRequiredPluginsConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseVmOptionsConfigurationStep
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class EnterpriseMultistepToolConfigurator(
  private val steps: List<EnterpriseToolConfigurationStep>,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider? = null,
  private val context: EnterpriseFusContext? = null,
) : ToolReconfigurator {
  /**
   * Fixed label for this reconfigurator, built once when the object is created.
   */
  override val displayName: StateFlow<LocalizableString> =
    SingleStateFlow(trl("Applying IDE Services configuration…"))

  /**
   * With a null context, EmptyCoroutineContext is added and the caller's context is kept
   * unchanged; otherwise the FUS context is added to it, replacing any element with the same key.
   */
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance =
    withContext(currentCoroutineContext() + (context ?: EmptyCoroutineContext)) {
      // Apply each configuration step in order, passing on the updated instance
      var result = toolInstance
      for (step in steps) {
        // Order matters: each step receives the instance returned by the previous one, so a change
        // made by an earlier step is seen by all later steps; with an empty list the input
        // instance is returned unchanged.
        result = step.configure(result, enterpriseChannelExtensionModifier, enterpriseAppTypeProvider)
      }
      result
    }

  // Maps each known step type to its FUS timing event; other steps have none
  private fun <T : EnterpriseToolConfigurationStep> stepToEvent(step: T): VarargEventId<out FusFieldDescriptions.EnterpriseTimedToolEvent>? = when (step) {
    is EnterpriseDisabledPluginsConfigurationStep -> Fus.Counters.Enterprise.disabledPluginsConfigurationStep
    is EnterpriseRequiredPluginsConfigurationStep -> Fus.Counters.Enterprise.requiredPluginsConfigurationStep
    is EnterpriseVmOptionsConfigurationStep -> Fus.Counters.Enterprise.vmOptionsConfigurationStep
    else -> null
  }
}
