/*
 * Applies enterprise configuration to a tool instance as a reconfiguration pass. The channel is
 * first passed through the extension modifier. The configured steps then run in list order, each
 * receiving the instance returned by the previous one, and the last result is returned. An empty
 * step list yields the instance with only the channel change.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class EnterpriseMultistepToolConfigurator(
    private val steps: List<EnterpriseToolConfigurationStep>,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : ToolReconfigurator {

    /**
     * The label is fixed, so a single-valued flow is exposed.
     */
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration…"))

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        Logger.info("Begin TBE multistep configuration for $toolName. Number of steps=${steps.size}")
        // This runs before the steps, so each step works on the channel as returned by the
        // modifier.
        val newChannel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel)
        val newToolInstance = toolInstance.copy(channel = newChannel).let {
            steps.fold(it) { acc, step ->
                Logger.info("Executing ${step.displayName} step for $toolName")
                step.execute(acc)
            }
        }
        Logger.info("Finish TBE multistep configuration for $toolName")
        return newToolInstance
    }
}
