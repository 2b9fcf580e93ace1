/*
 * Reconfigures a tool instance by first making sure its channel carries an
 * EnterpriseChannelExtension and then passing the instance through each step in list order. Each
 * step receives the instance returned by the previous step, and no other state is shared between
 * steps. The instance left after the last step is returned.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

/**
 * Reconfigures a tool by running the given enterprise configuration steps one after another,
 * after making sure the channel carries an [EnterpriseChannelExtension].
 */
class EnterpriseMultistepToolConfigurator(private val steps: List<EnterpriseToolConfigurationStep>) : ToolReconfigurator {
  /**
   * A single fixed label that stays the same for the whole reconfiguration.
   */
  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration…"))

  /**
   * With an empty steps list, this returns the initial copy unchanged, with the enterprise
   * extension added if it was missing.
   */
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    val displayNameWithVersion = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
    Logger.info("Begin TBE multistep configuration for $displayNameWithVersion. Number of steps=${steps.size}")
    //iterate over the configurator steps and pass the toolInstance accumulator to the next step
    val accumulatedToolInstance = steps.fold(
      initial = toolInstance.copy(channel = when {
        // An existing extension is kept as is, and a new one is appended only when none is
        // present, so repeated runs never stack a second one.
        toolInstance.channel.extensions.any { it is EnterpriseChannelExtension } ->toolInstance.channel
        else -> toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
      }),
      operation = { accumulatedTool, step ->
        Logger.info("Executing ${step.displayName} step for $displayNameWithVersion")
        step.execute(accumulatedTool)
      }
    )

    Logger.info("Finish TBE multistep configuration for $displayNameWithVersion")
    return accumulatedToolInstance
  }
}
